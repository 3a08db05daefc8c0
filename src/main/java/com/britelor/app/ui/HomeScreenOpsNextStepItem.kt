/*
 * Wraps OpsNextStepCard as a lazy list item, handing it the whole UI state unchanged.
 */
package com.britelor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.britelor.app.model.AppUiState

internal class HomeScreenOpsNextStepItem(
    private val state: AppUiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        OpsNextStepCard(state)
    }
}
