package com.britelor.app.model

/**
 * Wraps the server list in one items field, like other envelopes.
 */
data class VpnServersEnvelope(
    val items: List<VpnServerResponse>,
)
