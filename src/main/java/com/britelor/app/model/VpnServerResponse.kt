package com.britelor.app.model

/**
 * endpoint is "host:port" as one string; it is not split or resolved here.
 */
data class VpnServerResponse(
    val id: String,
    val name: String,
    val country: String,
    val endpoint: String,
)
