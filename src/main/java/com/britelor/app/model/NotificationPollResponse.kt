/*
 * Pairs a cursor string with a list of NotificationEvent values.
 */
package com.britelor.app.model

data class NotificationPollResponse(
    val cursor: String,
    val events: List<NotificationEvent>,
)
