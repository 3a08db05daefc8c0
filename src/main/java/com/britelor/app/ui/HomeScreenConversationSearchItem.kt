/*
 * Renders the conversation search field as a lazy list item. It shows the current query from the
 * UI state and passes each edit straight to the supplied callback.
 */
package com.britelor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.britelor.app.model.AppUiState

internal class HomeScreenConversationSearchItem(
    private val state: AppUiState,
    private val onConversationSearchChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        SecureTextField(
            value = state.conversationSearchQuery,
            onValueChange = onConversationSearchChange,
            label = "Buscar por usuario o ID",
        )
    }
}
