/*
 * Forwards a conversation id to the view model's togglePinnedConversation synchronously, as a
 * one-argument function value.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/** UI action for `togglePinnedConversation`. */
internal class TogglePinnedConversationAction(
    private val viewModel: AppViewModel
) : (String) -> Unit {
    override fun invoke(conversationId: String) {
        viewModel.togglePinnedConversation(conversationId)
    }
}
