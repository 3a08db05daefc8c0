/*
 * Picks the mute menu label for a conversation row: "Unmute" when muted, otherwise "Mute", in
 * white when selected, else FidelyRed.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ConversationRowMuteLabel(
    private val muted: Boolean,
    private val selected: Boolean
) {
  @Composable
  public fun RowScope.Content() {
    Text(if (muted) "Unmute" else "Mute", color = if (selected) Color.White else
        FidelyRed)
  }
}
