package com.britelor.app.ui

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

private fun setMessageBubbleDragOffset(dragOffset: MutableFloatState, value: Float) {
    dragOffset.floatValue = value
}

// A swipe past the threshold triggers a reply; the bubble then snaps back.
internal fun messageBubbleDragStopped(
    onSwipeReply: () -> Unit,
    dragOffset: MutableFloatState
): suspend CoroutineScope.(Float) -> Unit = {
    if (abs(dragOffset.floatValue) > 56f) {
        // The comparison is strict, so an offset of exactly ±56 does not reply; the reset to zero
        // runs either way.
        onSwipeReply()
    }
    setMessageBubbleDragOffset(dragOffset, 0f)
}
