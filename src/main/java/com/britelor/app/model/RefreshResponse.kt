package com.britelor.app.model

/**
 * Both tokens are new: the refresh token that was sent is no longer valid after this answer.
 */
data class RefreshResponse(
    val accessToken: String,
    val refreshToken: String,
)
