/*
 * Pairs an access token and a refresh token with an ApiUser; all three are non-null and have no
 * defaults.
 */
package com.britelor.app.model

data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: ApiUser,
)
