/*
 * Forwards a conversation id to the view model's toggleMutedConversation synchronously, as a
 * one-argument function value.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/** UI action for `toggleMutedConversation`. */
internal class ToggleMutedConversationAction(
    private val viewModel: AppViewModel
) : (String) -> Unit {
    override fun invoke(conversationId: String) {
        viewModel.toggleMutedConversation(conversationId)
    }
}
