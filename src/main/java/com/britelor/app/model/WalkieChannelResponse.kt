/*
 * Describes one channel; canDelete and isBase default to false when not passed.
 */
package com.britelor.app.model

data class WalkieChannelResponse(
    val id: String,
    val name: String,
    val memberCount: Int,
    val joined: Boolean,
    val createdAt: String,
    val canDelete: Boolean = false,
    val isBase: Boolean = false
)
