/*
 * Holds one device's public key for a user, with its fingerprint and creation time as strings.
 */
package com.britelor.app.model

data class HandshakePeerKey(
    val userId: String,
    val deviceId: String,
    val publicKey: String,
    val createdAt: String,
    val fingerprint: String,
)
