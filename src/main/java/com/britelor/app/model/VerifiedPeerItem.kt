package com.britelor.app.model

/** Peer verificado. */
data class VerifiedPeerItem(
    val peerUserId: String,
    val peerUsername: String,
    val fingerprint: String,
    val verifiedAt: String
)
