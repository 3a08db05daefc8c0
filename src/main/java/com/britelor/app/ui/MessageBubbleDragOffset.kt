package com.britelor.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/**
 * toInt() truncates toward zero, so a drag of -45.8f shifts the bubble by -45.
 */
private fun messageBubbleDragOffset(dragOffset: MutableFloatState) = dragOffset.floatValue

// Shifts the bubble horizontally by the current drag distance.
internal fun messageBubbleOffset(dragOffset: MutableFloatState): Density.() -> IntOffset = {
    IntOffset(messageBubbleDragOffset(dragOffset).toInt(), 0)
}
