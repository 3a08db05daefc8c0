/*
 * Renders the pin menu item's Spanish label, chosen from the selected conversation's pinned flag.
 */
package com.britelor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.britelor.app.model.ConversationListItem

internal class PinChatLabel(
    private val selectedConversation: ConversationListItem?
) {
    @Composable
    operator fun invoke() {
        // A null conversation counts as unpinned, so it shows the pin text.
        Text(if (selectedConversation?.pinned == true) "Quitar fijado" else "Fijar chat")
    }
}
