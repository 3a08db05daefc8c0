/*
 * Toggles pinning of the selected conversation through the supplied callback, then collapses the
 * chat menu.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

import com.britelor.app.model.AppUiState

internal class TogglePinAction(
    private val state: AppUiState,
    private val onTogglePinnedConversation: (String) -> Unit,
    private val chatMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // With no selection the callback is skipped, but the menu still closes.
        state.selectedConversationId?.let(onTogglePinnedConversation)
        chatMenuExpanded.value = false
    }
}
