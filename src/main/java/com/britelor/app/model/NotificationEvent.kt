/*
 * Pairs a conversationId with an Int count and a lastAt string.
 */
package com.britelor.app.model

data class NotificationEvent(
    val conversationId: String,
    val count: Int,
    val lastAt: String,
)
