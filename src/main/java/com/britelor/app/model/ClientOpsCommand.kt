/*
 * Describes one command bound to a device, where action and status are free strings and payload is
 * an optional untyped map.
 */
package com.britelor.app.model

data class ClientOpsCommand(
    val id: String,
    val createdAt: String,
    val createdByUserId: String,
    val deviceId: String,
    val action: String,
    val payload: Map<String, Any?>? = null,
    val status: String,
)
