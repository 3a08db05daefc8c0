package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.walkie.WalkieRealtimeClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    // --- Repositorio principal ---
    private val repository: BritelorRepository,
    // --- Cliente realtime (WS) del walkie ---
    private val walkieRealtime: WalkieRealtimeClient
) : ViewModel() {

    // --- Estado reactivo de UI ---
    private val _uiState = MutableStateFlow(AppUiState())

    // --- LAB Walkie Test (best-effort, NO recurring polling) ---
    suspend fun runLabWalkieTest() {
        val ts = System.currentTimeMillis()
        val accessToken = _uiState.value.accessToken
        val channelId = _uiState.value.selectedWalkieChannelId
        val b = StringBuilder()
        b.appendLine("LAB Walkie $ts")
        // Later failures overwrite result and reason, so the last failing step wins: no WS plus no
        // channel reports no_channel_selected.
        var result = "pass"
        var reason = "ok"

        // Without a token nothing can be listed or reported, so only the local log is saved.
        if (accessToken.isNullOrBlank()) {
            b.appendLine("sesion: NO")
            b.appendLine("resultado: FAIL (sin sesion)")
            _uiState.value = _uiState.value.copy(labWalkieLogText = b.toString())
            persistRuntimeState()
            return
        }

        b.appendLine("sesion: OK")

        // Any exception from listing becomes null and takes the failure path below.
        val list = runCatching { repository.listWalkieChannels(accessToken).items }.getOrNull()
        if (list == null) {
            result = "fail"
            reason = "list_channels_failed"
            b.appendLine("listar canales: FAIL")
            b.appendLine("resultado: FAIL (no lista canales)")
            // Best-effort breadcrumb (non-fatal).
            runCatching {
                repository.postClientDiagnostics(
                    token = accessToken,
                    event = "lab_walkie_test",
                    payload = mapOf("result" to result, "reason" to reason, "channelId" to (channelId?.takeLast(8) ?: "none"))
                )
            }
            _uiState.value = _uiState.value.copy(labWalkieLogText = b.toString())
            persistRuntimeState()
            return
        }

        b.appendLine("canales: ${list.size}")
        b.appendLine("ws conectado: ${if (_uiState.value.walkieRealtimeConnected) "SI" else "NO"}")
        if (!_uiState.value.walkieRealtimeConnected) {
            // Manual reconnect (safe: no loops).
            requestWalkieConnect(token = accessToken, force = true)
            // Give it a brief head-start; do NOT poll.
            delay(800L)
            // Connection state is read once after the delay, so a connect that lands later still
            // counts as ws_not_connected.
            b.appendLine("ws reconectado: ${if (_uiState.value.walkieRealtimeConnected) "SI" else "NO"}")
            if (!_uiState.value.walkieRealtimeConnected) {
                result = "fail"
                reason = "ws_not_connected"
            }
        }

        if (channelId.isNullOrBlank()) {
            result = "fail"
            reason = "no_channel_selected"
            b.appendLine("canal: ninguno (selecciona uno)")
        } else {
            // Subscribe is sent even when the reconnect above failed; the ack wait then decides
            // the outcome.
            walkieRealtime.subscribe(channelId)
            // Wait for the subscribe ack or time out.
            val ok = awaitWalkieSubscribeAck(channelId, 1500L)
            b.appendLine("subscribe: ${channelId.takeLast(8)} ack=${if (ok) "SI" else "NO"}")
            if (!ok) {
                result = "fail"
                // If server returned not_joined, reflect it.
                reason = if ((_uiState.value.walkieLastError ?: "").contains("not_joined")) "not_joined" else "subscribe_timeout"
            }
        }

        b.appendLine("tx ultimo: chunks=${_uiState.value.walkieLastTxChunks} t=${_uiState.value.walkieLastTxAtMs ?: "-"}")
        b.appendLine("rx ultimo: chunks=${_uiState.value.walkieLastRxChunks} t=${_uiState.value.walkieLastRxAtMs ?: "-"}")
        b.appendLine("error ws: ${_uiState.value.walkieLastError ?: "-"}")
        b.appendLine("resultado: ${result.uppercase()} ($reason)")

        // A failed diagnostics post is ignored; the log is still saved below.
        runCatching {
            repository.postClientDiagnostics(
                token = accessToken,
                event = "lab_walkie_test",
                payload = mapOf(
                    "channelId" to (channelId?.takeLast(8) ?: "none"),
                    "wsConnected" to _uiState.value.walkieRealtimeConnected,
                    "channels" to list.size,
                    "txChunks" to _uiState.value.walkieLastTxChunks,
                    "rxChunks" to _uiState.value.walkieLastRxChunks,
                    "result" to result,
                    "reason" to reason
                )
            )
        }

        // Every exit path stores the log text and persists state.
        _uiState.value = _uiState.value.copy(labWalkieLogText = b.toString())
        persistRuntimeState()
    }

    // --- Walkie UI (realtime WS) ---
    fun reconnectWalkieRealtime() {
        val token = _uiState.value.accessToken ?: return
        // Unlike the lab test, this does not force a reconnect.
        requestWalkieConnect(token = token, force = false)
    }

    fun subscribeWalkieToSelected() {
        // Without a selected channel this does nothing.
        val ch = _uiState.value.selectedWalkieChannelId ?: return
        viewModelScope.launch {
            ensureWalkieChannelJoinedAndSubscribe(ch, source = "manual_subscribe")
        }
    }

    companion object
}
