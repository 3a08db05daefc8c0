/*
 * Prepares the alias editing sheet and opens it from the chat menu, closing the menu.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

import com.britelor.app.model.AppUiState

internal class OpenAliasSheetAction(
    private val selectedPeerId: String?,
    private val state: AppUiState,
    private val aliasDraft: MutableState<String>,
    private val showAliasSheet: MutableState<Boolean>,
    private val chatMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Prefills the draft with the selected peer's stored alias; a null peer id or a peer with
        // no stored alias gives an empty draft.
        aliasDraft.value = selectedPeerId
            ?.let(state.contactAliases::get)
            .orEmpty()
        showAliasSheet.value = true
        chatMenuExpanded.value = false
    }
}
