/*
 * Binds one conversation to the pin toggle callback; invoking it passes that conversation's id to
 * the callback.
 */
package com.britelor.app.ui

import com.britelor.app.model.ConversationListItem

internal class HomeScreenTogglePinnedConversation(
    private val onTogglePinnedConversation: (String) -> Unit,
    private val conversation: ConversationListItem,
) {
    operator fun invoke() = onTogglePinnedConversation(conversation.conversation.id)
}
