/*
 * Lists member keys for one channel id; members defaults to empty when not supplied.
 */
package com.britelor.app.model

data class WalkieChannelKeysResponse(
    val channelId: String,
    val members: List<WalkieMemberKey> = emptyList()
)
