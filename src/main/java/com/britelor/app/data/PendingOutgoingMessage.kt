package com.britelor.app.data

/**
 * One message waiting to be sent; createdAtMs is in milliseconds.
 */
data class PendingOutgoingMessage(
    val id: String,
    val conversationId: String,
    val payload: String,
    val createdAtMs: Long
)
