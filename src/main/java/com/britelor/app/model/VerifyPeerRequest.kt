/*
 * Carries a peer user id together with a fingerprint string, both required.
 */
package com.britelor.app.model

data class VerifyPeerRequest(
    val peerUserId: String,
    val fingerprint: String
)
