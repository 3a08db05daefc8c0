/*
 * Renders the messages section header in a lazy list, using the state's detail title as the
 * subtitle.
 */
package com.britelor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.britelor.app.model.AppUiState

internal class HomeScreenMessagesHeaderItem(
    private val state: AppUiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        SectionHeader(
            title = "Mensajes",
            subtitle = state.detailTitle,
            badge = if (state.selectedConversationId == null) "OFF" else "LIVE",
        )
    }
}
