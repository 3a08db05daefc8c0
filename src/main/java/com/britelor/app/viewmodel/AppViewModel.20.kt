package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.vpn.VpnManager
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException

// Members used here but declared elsewhere in this class:
//   suspend fun refreshSession(): Unit
//   private suspend fun flushPendingMessages(token: String): Unit
class AppViewModel(
    private val repository: BritelorRepository,
    private val vpnManager: VpnManager
) : ViewModel() {
    private var authBackoffUntilMs: Long = 0L
    private var remoteOpsLastPollAtMs: Long = 0L

    companion object {
        private const val REMOTE_OPS_POLL_MIN_INTERVAL_MS = 8_000L
    }

    private val _uiState = MutableStateFlow(AppUiState())

    private suspend fun processRemoteOps(token: String) {
        val now = System.currentTimeMillis()
        // At most one poll per 8 s: after a poll at 10_000 ms, calls up to 17_999 ms return early.
        if (now - remoteOpsLastPollAtMs < REMOTE_OPS_POLL_MIN_INTERVAL_MS) return
        // Stamped before the device-id check and the fetch, so a missing id or a failed fetch
        // still uses up the 8 s interval.
        remoteOpsLastPollAtMs = now

        val deviceId = _uiState.value.deviceId ?: return
        val commands = runCatching { repository.fetchClientOpsCommands(token, deviceId) }
            .getOrElse { ex ->
                if (ex is HttpException && ex.code() == 401) {
                    // The token is kept so the check below can tell whether the refresh replaced
                    // it.
                    val before = _uiState.value.accessToken
                    runCatching { refreshSession() }
                    // Back off only when the refresh did not yield a new token.
                    if (_uiState.value.accessToken == before) {
                        markAuthBackoff(20_000L)
                    }
                }
                // Any fetch error ends this poll, and no command is acked.
                return
            }
        if (commands.isEmpty()) return

        // Each action runs inside runCatching, so one failure does not stop later commands.
        commands.forEach { command ->
            val result = when (command.action) {
                "sync_now" -> {
                    runCatching { flushPendingMessages(token) }
                    "sync_now attempted"
                }
                "vpn_reconnect" -> {
                    runCatching { vpnManager.tryAutoReconnect() }
                    "vpn_reconnect attempted connected=${vpnManager.isConnected()}"
                }
                "vpn_disconnect" -> {
                    runCatching { vpnManager.disconnect() }
                    "vpn_disconnect attempted connected=${vpnManager.isConnected()}"
                }
                "refresh_session" -> {
                    runCatching { refreshSession() }
                    "refresh_session attempted"
                }
                "post_diag" -> {
                    val connected = vpnManager.isConnected()
                    val status = vpnManager.status.value
                    runCatching {
                        repository.postClientDiagnostics(
                            token = token,
                            event = "remote_post_diag",
                            payload = mapOf(
                                "deviceId" to deviceId,
                                "walkieStatus" to _uiState.value.walkieConnectionStatus,
                                "pendingQueue" to _uiState.value.pendingQueueCount,
                                "vpnConnected" to connected,
                                "vpnStatus" to status
                            )
                        )
                    }
                    "post_diag attempted vpnConnected=$connected vpnStatus=$status"
                }
                else -> "unknown action ignored"
            }
            // Every command is acked, unknown ones included, and the result only says "attempted",
            // not whether the action worked.
            runCatching { repository.ackClientOpsCommand(token, command.id, result) }
        }
    }

    private fun markAuthBackoff(delayMs: Long) {
        val until = System.currentTimeMillis() + delayMs
        // Only moves the deadline later, so a shorter delay never cuts an existing backoff.
        if (until > authBackoffUntilMs) authBackoffUntilMs = until
    }

    private fun clearAuthBackoff() {
        authBackoffUntilMs = 0L
    }
}
