/*
 * Renders one row of a lazy conversation list. It reads the item at index, so index must be valid
 * for items. It builds a title from friendly member labels, falling back to "Canal privado" when
 * the joined text is blank, for example when there are no members. Missing preview and time fall
 * back to the conversation id and creation time. Each callback is wrapped with the item, so
 * ConversationRow's parameterless clicks still report which conversation was used.
 */
package com.britelor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.britelor.app.model.AppUiState
import com.britelor.app.model.ConversationListItem

@Composable
fun LazyItemScope.HomeConversationItem(
    items: List<ConversationListItem>,
    index: Int,
    state: AppUiState,
    onSelectConversation: (String) -> Unit,
    onTogglePinnedConversation: (String) -> Unit,
    onToggleMutedConversation: (String) -> Unit
) {
    val item = items[index]
    // Only one row matches the selected id, so at most one row shows as selected.
    val isSelected = item.conversation.id == state.selectedConversationId
    val title = item.conversation.memberUserIds
        .map { memberId -> friendlyUserLabel(memberId, state.currentUser?.id, state.contactAliases) }
        .joinToString(", ")
        .ifBlank { "Canal privado" }
    ConversationRow(
        title = title,
        preview = item.lastMessagePreview ?: item.conversation.id,
        time = item.lastMessageAt ?: item.conversation.createdAt,
        unreadCount = item.unreadCount,
        selected = isSelected,
        verified = item.verified,
        pinned = item.pinned,
        muted = item.muted,
        onClick = HomeScreenSelectConversation(onSelectConversation, item)::invoke,
        onPinToggle = HomeScreenTogglePinnedConversation(onTogglePinnedConversation, item)::invoke,
        onMuteToggle = HomeScreenToggleMutedConversation(onToggleMutedConversation, item)::invoke
    )
}
