/*
 * Adapts a byte array into a coroutine launch of the view model's sendPttAudio call on the
 * supplied scope.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** UI action for `sendPttAudio`. */
internal class SendPttAudioAction(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : (ByteArray) -> Unit {
    /**
     * The same array reference reaches the launched call, which may run after invoke returns.
     */
    override fun invoke(bytes: ByteArray) {
        scope.launch { viewModel.sendPttAudio(bytes) }
    }
}
