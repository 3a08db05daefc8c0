package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

class AppViewModel(
    private val repository: BritelorRepository
) : ViewModel() {
    companion object

    private val _uiState = MutableStateFlow(AppUiState())

    // Polls the UI state until the given channel is reported as subscribed, or the timeout elapses.
    private suspend fun awaitWalkieSubscribeAck(channelId: String, timeoutMs: Long): Boolean {
        // A timeout makes withTimeoutOrNull return null, so the elvis maps it to false. The 60 ms
        // poll re-reads the latest state each time.
        return withTimeoutOrNull(timeoutMs) {
            while (isActive) {
                val state = _uiState.value
                if (state.walkieSubscribedChannelId == channelId) return@withTimeoutOrNull true
                delay(60)
            }
            false
        } ?: false
    }

    private fun buildModuleHealthChecks(
        tokenPresent: Boolean,
        handshakeState: String,
        queueAfter: Int,
        convCount: Int
    ): List<ModuleHealthCheck> {
        val state = _uiState.value
        val checks = mutableListOf<ModuleHealthCheck>()

        // The detail only reflects the token, so "token_ok" with a failed check means the current
        // user id is null or blank.
        val sessionOk = tokenPresent && !state.currentUser?.id.isNullOrBlank()
        checks.add(ModuleHealthCheck("session", sessionOk, if (tokenPresent) "token_ok" else "no_token"))

        val chatOk = convCount > 0
        checks.add(ModuleHealthCheck("chat", chatOk, if (convCount > 0) "conversations_ok" else "no_conversations"))

        val queueOk = queueAfter == 0
        checks.add(ModuleHealthCheck("queue", queueOk, if (queueAfter == 0) "empty" else "pending_$queueAfter"))

        // "none" counts as healthy. Any other value besides "ready" fails and becomes the detail
        // text.
        val e2eeOk = handshakeState == "ready" || handshakeState == "none"
        checks.add(ModuleHealthCheck("e2ee", e2eeOk, handshakeState))

        val walkieWsOk = state.walkieRealtimeConnected
        checks.add(ModuleHealthCheck("walkie_ws", walkieWsOk, if (walkieWsOk) "connected" else "disconnected"))

        val walkieChannelOk = !state.selectedWalkieChannelId.isNullOrBlank()
        checks.add(ModuleHealthCheck("walkie_channel", walkieChannelOk, if (walkieChannelOk) "selected" else "no_channel_selected"))
        // The ack must be for the currently selected channel. A leftover subscription to a
        // previously selected channel reports as not subscribed.
        val walkieSubscribeOk = !state.walkieSubscribedChannelId.isNullOrBlank() &&
            state.walkieSubscribedChannelId == state.selectedWalkieChannelId
        checks.add(
            ModuleHealthCheck(
                "walkie_subscribe",
                walkieSubscribeOk,
                if (walkieSubscribeOk) "ack_ok" else (state.walkieLastError ?: "not_subscribed")
            )
        )

        // This needs at least one recorded success and no recorded error.
        val bgSyncOk = state.bgSyncLastSuccessAtMs != null && state.bgSyncLastError.isNullOrBlank()
        checks.add(
            ModuleHealthCheck(
                "background_sync",
                bgSyncOk,
                if (bgSyncOk) "ok" else (state.bgSyncLastError ?: "no_success_yet")
            )
        )
        return checks
    }

    suspend fun generateInvitation() {
        // With no access token this returns without touching loading or error state.
        val token = _uiState.value.accessToken ?: return
        runCatching {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            val invitation = repository.generateInvitation(token)
            // Copies the current value rather than an earlier snapshot, so state changes made
            // during the request are kept.
            _uiState.value = _uiState.value.copy(isLoading = false, invitation = invitation)
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = e.message ?: "Error generando invitacion"
            )
        }
    }

    suspend fun acceptInvitation() = acceptInvitationFromInput(_uiState.value.inviteCode)
}
