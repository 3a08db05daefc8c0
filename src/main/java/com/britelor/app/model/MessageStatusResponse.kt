/*
 * Holds recipient, delivered and read counts for one messageId, plus a status string.
 */
package com.britelor.app.model

data class MessageStatusResponse(
    val messageId: String,
    val recipientCount: Int,
    val deliveredCount: Int,
    val readCount: Int,
    val status: String,
)
