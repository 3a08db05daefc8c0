/*
 * Maps a pending outgoing message to its conversation id's last eight characters, or the whole id
 * if it is shorter.
 */
package com.britelor.app.viewmodel

import com.britelor.app.data.PendingOutgoingMessage

private object ConversationIdSuffix : (PendingOutgoingMessage) -> CharSequence {
    override fun invoke(it: PendingOutgoingMessage) = it.conversationId.takeLast(8)
}
