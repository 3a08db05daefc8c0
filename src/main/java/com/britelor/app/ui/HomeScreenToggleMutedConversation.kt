/*
 * Binds one conversation to the mute toggle callback; invoking it passes that conversation's id to
 * the callback.
 */
package com.britelor.app.ui

import com.britelor.app.model.ConversationListItem

internal class HomeScreenToggleMutedConversation(
    private val onToggleMutedConversation: (String) -> Unit,
    private val conversation: ConversationListItem,
) {
    operator fun invoke() = onToggleMutedConversation(conversation.conversation.id)
}
