/*
 * Wraps a list of MessageResponse values under a single items field.
 */
package com.britelor.app.model

data class MessagesEnvelope(
    val items: List<MessageResponse>,
)
