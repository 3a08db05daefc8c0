/*
 * Groups a conversation id, its safety code, QR payload text and member count.
 */
package com.britelor.app.model

data class SafetyCodeResponse(
    val conversationId: String,
    val safetyCode: String,
    val qrPayload: String,
    val memberCount: Int
)
