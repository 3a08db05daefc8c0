/*
 * Picks the pin menu label for a conversation row: "Unpin" when pinned, otherwise "Pin", in white
 * when selected, else FidelyRed.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ConversationRowPinLabel(
    private val pinned: Boolean,
    private val selected: Boolean
) {
  @Composable
  public fun RowScope.Content() {
    Text(if (pinned) "Unpin" else "Pin", color = if (selected) Color.White else
        FidelyRed)
  }
}
