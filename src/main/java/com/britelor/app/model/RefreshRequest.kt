/*
 * Wraps the single refresh token string this request carries.
 */
package com.britelor.app.model

data class RefreshRequest(
    val refreshToken: String
)
