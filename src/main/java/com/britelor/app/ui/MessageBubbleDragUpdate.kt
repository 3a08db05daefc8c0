package com.britelor.app.ui

import androidx.compose.runtime.MutableFloatState

/**
 * The sum is clamped after adding, so 85 plus 10 stores 90, not 95.
 */
private fun setMessageBubbleDragOffset(dragOffset: MutableFloatState, value: Float) {
    dragOffset.floatValue = value
}

// Accumulates the drag delta, limited to a small swipe range in either direction.
internal fun messageBubbleDragUpdate(dragOffset: MutableFloatState): (Float) -> Unit = { delta ->
    setMessageBubbleDragOffset(dragOffset, (dragOffset.floatValue + delta).coerceIn(-90f, 90f))
}
