/*
 * Wraps a list of VerifiedPeerItem values under a single items field.
 */
package com.britelor.app.model

data class VerifiedPeersEnvelope(
    val items: List<VerifiedPeerItem>
)
