/*
 * Carries only the member user ids for a conversation.
 */
package com.britelor.app.model

data class ConversationRequest(
    val memberUserIds: List<String>,
)
