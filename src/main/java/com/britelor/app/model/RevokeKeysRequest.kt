/*
 * Names the one device id to keep when revoking keys.
 */
package com.britelor.app.model

data class RevokeKeysRequest(
    val keepDeviceId: String
)
