/*
 * Wraps plain conversation responses under a single items field, without list-view extras.
 */
package com.britelor.app.model

data class ConversationsEnvelope(
    val items: List<ConversationResponse>,
)
