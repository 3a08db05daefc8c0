package com.britelor.app.model

/**
 * Credentials are sent as typed; nothing here trims or checks them.
 */
data class LoginRequest(
    val username: String,
    val password: String,
)
