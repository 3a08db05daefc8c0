/*
 * Reports a success flag together with the kept device id.
 */
package com.britelor.app.model

data class RevokeKeysResponse(
    val success: Boolean,
    val keepDeviceId: String
)
