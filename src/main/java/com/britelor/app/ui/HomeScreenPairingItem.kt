/*
 * Wraps PairingCard as a lazy list item, passing through the context, the UI state and five
 * invitation callbacks unchanged.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.britelor.app.model.AppUiState

/**
 * All values are fixed when the instance is built, so a new instance is needed to show newer state
 * or use different callbacks.
 */
internal class HomeScreenPairingItem(
    private val context: Context,
    private val state: AppUiState,
    private val onInviteCodeChange: (String) -> Unit,
    private val onAcceptInvitation: () -> Unit,
    private val onAcceptInvitationCode: (String) -> Unit,
    private val onGenerateInvitation: () -> Unit,
    private val onClearInvitation: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        PairingCard(
            context = context,
            state = state,
            onInviteCodeChange = onInviteCodeChange,
            onAcceptInvitation = onAcceptInvitation,
            onAcceptInvitationCode = onAcceptInvitationCode,
            onGenerateInvitation = onGenerateInvitation,
            onClearInvitation = onClearInvitation,
        )
    }
}
