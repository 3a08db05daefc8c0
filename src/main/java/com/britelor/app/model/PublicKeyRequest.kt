/*
 * Pairs a device id with a public key string.
 */
package com.britelor.app.model

data class PublicKeyRequest(
    val deviceId: String,
    val publicKey: String
)
