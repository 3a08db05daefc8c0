/*
 * Groups a conversation's member ids with its peer keys; peerKeyCount and peersReady are stored as
 * given, not computed from peerKeys.
 */
package com.britelor.app.model

data class HandshakeStatusResponse(
    val conversationId: String,
    val memberIds: List<String>,
    val peerKeyCount: Int,
    val peersReady: Boolean,
    val peerKeys: List<HandshakePeerKey>,
)
