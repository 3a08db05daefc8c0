/*
 * Adapts a no-argument UI event into a coroutine launch of the view model's sendMessage call on
 * the supplied scope.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** UI action for `sendMessage`. */
internal class SendMessageAction(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : () -> Unit {
    /**
     * Returns without awaiting the send.
     */
    override fun invoke() {
        scope.launch { viewModel.sendMessage() }
    }
}
