/*
 * Wraps a list of WalkieChannelResponse entries under one items field.
 */
package com.britelor.app.model

data class WalkieChannelsEnvelope(
    val items: List<WalkieChannelResponse>
)
