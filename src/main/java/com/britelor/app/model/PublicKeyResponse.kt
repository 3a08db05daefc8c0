/*
 * Holds a public key; the fingerprint is optional and defaults to null.
 */
package com.britelor.app.model

data class PublicKeyResponse(
    val publicKey: String,
    val fingerprint: String? = null
)
