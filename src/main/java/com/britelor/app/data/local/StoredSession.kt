/*
 * Holds both tokens together with an optional user and device id as one value.
 */
package com.britelor.app.data.local

import com.britelor.app.model.ApiUser

data class StoredSession(
    val accessToken: String,
    val refreshToken: String,
    val user: ApiUser?,
    val deviceId: String?
)
