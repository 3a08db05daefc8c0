/*
 * Records a stored key entry: its ids, device, fingerprint and creation time as text.
 */
package com.britelor.app.model

data class UploadPublicKeyResponse(
    val id: String,
    val userId: String,
    val deviceId: String,
    val fingerprint: String,
    val createdAt: String
)
