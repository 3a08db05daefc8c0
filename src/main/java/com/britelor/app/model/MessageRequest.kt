/*
 * Fields for sending a ciphertext message; senderDeviceId, burnAfterSeconds and clientMessageId
 * may be null, and clientMessageId may be omitted.
 */
package com.britelor.app.model

data class MessageRequest(
    val conversationId: String,
    val senderDeviceId: String?,
    val messageType: String,
    val ciphertext: String,
    val burnMode: String,
    val burnAfterSeconds: Int?,
    val clientMessageId: String? = null,
)
