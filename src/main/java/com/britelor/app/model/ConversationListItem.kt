/*
 * Pairs a conversation with its list-view extras, each defaulting to null, zero or false when
 * absent.
 */
package com.britelor.app.model

data class ConversationListItem(
    val conversation: ConversationResponse,
    val lastMessagePreview: String? = null,
    val lastMessageAt: String? = null,
    val unreadCount: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val verified: Boolean = false,
)
