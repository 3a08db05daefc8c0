/*
 * Gives a conversation's id, member user ids and creation time, all kept as strings.
 */
package com.britelor.app.model

data class ConversationResponse(
    val id: String,
    val memberUserIds: List<String>,
    val createdAt: String,
)
