/*
 * Invitation record with id, code and expiry string; qrPayload defaults to null when not supplied.
 */
package com.britelor.app.model

data class InvitationResponse(
    val id: String,
    val code: String,
    val expiresAt: String,
    val qrPayload: String? = null,
)
