/*
 * Forwards the chosen conversation name from a String callback to the ViewModel synchronously,
 * with no coroutine.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class WalkieTargetConversationUpdater(
    private val viewModel: AppViewModel
) : (String) -> Unit {
    override fun invoke(conversationName: String) {
        viewModel.updateWalkieTargetConversation(conversationName)
    }
}
