/*
 * Names a device and its platform, with an attestation token that defaults to null.
 */
package com.britelor.app.model

data class DeviceRegisterRequest(
    val deviceName: String,
    val platform: String,
    val attestationToken: String? = null,
)
