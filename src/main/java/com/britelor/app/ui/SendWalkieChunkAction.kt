/*
 * Passes each walkie chunk's bytes straight to the view model synchronously, without launching a
 * coroutine.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/** UI action for `sendWalkieChunk`. */
internal class SendWalkieChunkAction(
    private val viewModel: AppViewModel
) : (ByteArray) -> Unit {
    override fun invoke(chunk: ByteArray) {
        viewModel.sendWalkieChunk(chunk)
    }
}
