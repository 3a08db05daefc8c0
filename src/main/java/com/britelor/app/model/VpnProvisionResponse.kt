package com.britelor.app.model

/**
 * address is a CIDR string such as "10.77.0.2/32"; expiresAt stays an unparsed string.
 */
data class VpnProvisionResponse(
    val serverId: String,
    val serverName: String,
    val endpoint: String,
    val address: String,
    val dns: String,
    val mtu: Int,
    val expiresAt: String,
)
