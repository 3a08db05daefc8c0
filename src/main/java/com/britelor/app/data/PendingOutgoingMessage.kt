package com.britelor.app.data

/**
 * One message waiting to be sent; createdAtMs is in milliseconds. A queued message stays
 * "pending" until a flush sends and removes it; the queue keeps no retry count, so attempts is 0.
 */
data class PendingOutgoingMessage(
    val id: String,
    val conversationId: String,
    val payload: String,
    val createdAtMs: Long,
    val status: String = "pending",
    val attempts: Int = 0
)
