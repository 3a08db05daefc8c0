/*
 * Mirrors the MessageRequest fields except clientMessageId, adding id, senderUserId and a
 * createdAt string.
 */
package com.britelor.app.model

data class MessageResponse(
    val id: String,
    val conversationId: String,
    val senderUserId: String,
    val senderDeviceId: String?,
    val messageType: String,
    val ciphertext: String,
    val burnMode: String,
    val burnAfterSeconds: Int?,
    val createdAt: String,
)
