package com.britelor.app.model

/**
 * The server rejects a blank name, so callers trim it before sending.
 */
data class WalkieChannelCreateRequest(
    val name: String,
)
