/*
 * Immutable record of one device: its id, owning user id, name, platform and creation time.
 */
package com.britelor.app.model

data class DeviceResponse(
    val id: String,
    val userId: String,
    val deviceName: String,
    val platform: String,
    val createdAt: String,
)
