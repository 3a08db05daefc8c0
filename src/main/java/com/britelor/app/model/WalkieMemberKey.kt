/*
 * Pairs a user id with that user's public key, both as strings.
 */
package com.britelor.app.model

data class WalkieMemberKey(
    val userId: String,
    val publicKey: String
)
