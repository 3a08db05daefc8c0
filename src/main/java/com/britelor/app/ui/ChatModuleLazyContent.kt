/*
 * Fills a lazy list with one conversation row per given item, or with a single muted notice when
 * there are none. Being a function of LazyListScope, an instance can be passed as a lazy column's
 * content. Each row's text comes from the item and the UI state, and its click, pin and mute
 * actions forward the conversation id to the matching callback given at construction.
 */
package com.britelor.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import com.britelor.app.model.AppUiState
import com.britelor.app.model.ConversationListItem

internal class ChatModuleLazyContent(
    private val filteredConversations: List<ConversationListItem>,
    private val state: AppUiState,
    private val onSelectConversation: (String) -> Unit,
    private val onTogglePinnedConversation: (String) -> Unit,
    private val onToggleMutedConversation: (String) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope): Unit = kotlin.run {
        // An empty list still yields one visible item, the notice, instead of a blank list.
        if (filteredConversations.isEmpty()) {
            lazyColumn.item { MutedText("No hay conversaciones que coincidan con el filtro.") }
        } else {
            // The title joins friendlyUserLabel results for every member id with ", ", so two
            // members give "A, B". No members gives an empty, blank string, so the title falls
            // back to "Canal privado". The time is the last message time, or the conversation's
            // creation time if there is none.
            lazyColumn.items(filteredConversations) { item ->
                ConversationRow(
                    title = item.conversation.memberUserIds
                        .joinToString(", ") { userId ->
                            friendlyUserLabel(
                                userId = userId,
                                currentUserId = state.currentUser?.id,
                                aliases = state.contactAliases,
                            )
                        }
                        .ifBlank { "Canal privado" },
                    preview = item.lastMessagePreview ?: "Sin mensajes",
                    time = item.lastMessageAt ?: item.conversation.createdAt,
                    unreadCount = item.unreadCount,
                    verified = item.verified,
                    pinned = item.pinned,
                    muted = item.muted,
                    onClick = { onSelectConversation(item.conversation.id) },
                    onPinToggle = { onTogglePinnedConversation(item.conversation.id) },
                    onMuteToggle = { onToggleMutedConversation(item.conversation.id) },
                )
            }
        }
    }
}
