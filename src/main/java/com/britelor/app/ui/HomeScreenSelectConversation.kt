/*
 * Binds one conversation to a selection callback, so invoking it selects that conversation by its
 * id.
 */
package com.britelor.app.ui

import com.britelor.app.model.ConversationListItem

internal class HomeScreenSelectConversation(
    private val onSelectConversation: (String) -> Unit,
    private val conversation: ConversationListItem,
) {
    operator fun invoke() = onSelectConversation(conversation.conversation.id)
}
