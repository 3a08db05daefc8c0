/*
 * Renders the mute menu item's Spanish label, chosen from the selected conversation's muted flag.
 */
package com.britelor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.britelor.app.model.ConversationListItem

internal class MuteChatLabel(
    private val selectedConversation: ConversationListItem?
) {
    @Composable
    operator fun invoke() {
        // A null conversation counts as unmuted, so it shows the mute text.
        Text(if (selectedConversation?.muted == true) "Activar notificaciones" else "Silenciar chat")
    }
}
