/*
 * Reports a success flag alongside the peer id and fingerprint it concerns.
 */
package com.britelor.app.model

data class VerifyPeerResponse(
    val success: Boolean,
    val peerUserId: String,
    val fingerprint: String
)
