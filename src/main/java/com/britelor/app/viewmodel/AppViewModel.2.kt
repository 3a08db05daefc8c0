package com.britelor.app.viewmodel

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.model.ConversationResponse
import com.britelor.app.walkie.WalkiePcmPlayer
import com.britelor.app.walkie.WalkieRealtimeClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    companion object

    private val repository: BritelorRepository
    private val _uiState: MutableStateFlow<AppUiState>
    private val walkieRealtime: WalkieRealtimeClient
    @Volatile
    private var walkieConnectInFlight: Boolean = false
    private var walkieLastConnectAttemptAtMs: Long = 0L
    private var walkiePlayer: WalkiePcmPlayer? = null
    private var walkieTxSessionId: String? = null
    private var walkieCurrentRxSessionId: String? = null
    private var walkieLastLocalTxSessionId: String? = null
    private var walkieReconnectFailures: Int = 0

    private fun onWalkieRealtimeConnected() {
        walkieConnectInFlight = false
        // Reset so the next reconnect backoff starts again at 1.2 s.
        walkieReconnectFailures = 0
        _uiState.value = _uiState.value.copy(
            walkieRealtimeConnected = true,
            walkieRealtimeStatus = "Conectado",
            walkieRealtimeError = null,
            walkieError = null,
        )
        val token = _uiState.value.accessToken
        if (!token.isNullOrBlank()) {
            viewModelScope.launch {
                runCatching {
                    val ch = _uiState.value.selectedWalkieChannelId?.takeLast(8) ?: "none"
                    repository.postClientDiagnostics(
                        accessToken = token,
                        type = "walkie_ws_connected",
                        detail = mapOf("selectedChannel" to ch),
                    )
                }
            }
        }
        _uiState.value.selectedWalkieChannelId?.let { channelId ->
            viewModelScope.launch {
                ensureWalkieChannelJoinedAndSubscribe(channelId, "ws_connected")
            }
        }
    }
    private fun keepCachedConversationsIfFetchIsEmpty(fetched: List<ConversationResponse>): List<ConversationResponse> {
        val current = _uiState.value.conversations
        // Evitar UI vacía si la respuesta llega sin datos.
        return if (fetched.isEmpty() && current.isNotEmpty()) current else fetched
    }

    private suspend fun ensureWalkieChannelJoinedAndSubscribe(channelId: String, source: String) {
        val token = _uiState.value.accessToken ?: return
        val selected = _uiState.value.walkieChannels.firstOrNull { it.id == channelId }
        if (selected != null && !selected.joined) {
            // A failed join is swallowed; the channel is still subscribed below.
            runCatching {
                repository.joinWalkieChannel(token, channelId)
                repository.postClientDiagnostics(
                    accessToken = token,
                    type = "walkie_auto_join",
                    detail = mapOf(
                        "channelId" to channelId.takeLast(8),
                        "source" to source,
                    ),
                )
            }
            syncWalkieChannels(token)
        }
        walkieRealtime.subscribe(channelId)
        refreshWalkieMemberKeys(channelId)
    }

    private fun scheduleWalkieReconnect() {
        val token = _uiState.value.accessToken ?: return
        // Backoff exponencial desde 1.2 s, limitado a 30 s.
        val delayMs = (1200L shl (walkieReconnectFailures - 1).coerceIn(0, 5)).coerceAtMost(30_000L)
        viewModelScope.launch {
            delay(delayMs)
            // Non-forced, so this does nothing if a connection already came back during the delay.
            requestWalkieConnect(token, force = false)
        }
    }

    private fun requestWalkieConnect(token: String, force: Boolean) {
        val now = System.currentTimeMillis()
        // Unless forced, skip when already connected, when a connect is in flight, or when the
        // last attempt was under 2.5 s ago.
        if (!force) {
            if (_uiState.value.walkieRealtimeConnected) return
            if (walkieConnectInFlight) return
            if (now - walkieLastConnectAttemptAtMs < 2500L) return
        }
        // Cleared again in onWalkieRealtimeConnected.
        walkieConnectInFlight = true
        walkieLastConnectAttemptAtMs = now
        _uiState.value = _uiState.value.copy(
            walkieRealtimeStatus = if (_uiState.value.walkieRealtimeConnected) "Conectado" else "Reconectando...",
        )
        walkieRealtime.connect(token)
    }

    private var walkieToneGen: ToneGenerator? = null
    private fun playIncomingChirp() {
        if (!_uiState.value.walkieAlertSoundEnabled) return
        runCatching {
            // Created once and reused; runCatching keeps a failing tone from breaking stream
            // start.
            val tg = walkieToneGen ?: ToneGenerator(AudioManager.STREAM_MUSIC, 90).also { walkieToneGen = it }
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 200)
        }
    }

    private fun onWalkieStreamStart(
        channelId: String,
        sessionId: String,
        senderUserId: String,
        keys: Map<String, String>,
    ) {
        val me = _uiState.value.currentUser?.id
        // Ignore our own transmissions, matched by sender or by local session id, so they are not
        // played back.
        if (senderUserId == me) return
        if (sessionId == walkieTxSessionId) return
        if (sessionId == walkieLastLocalTxSessionId) return
        // Only one receive player at a time, so the previous one is stopped first.
        walkiePlayer?.stop()
        playIncomingChirp()
        walkiePlayer = WalkiePcmPlayer(playbackGain = _uiState.value.walkiePlaybackGain).also { it.start() }
        walkieCurrentRxSessionId = sessionId
        prepareWalkieRxKey(sessionId, senderUserId, keys)
        armRxWatchdog()
        // Adopt the incoming channel only when none is selected, so a user choice is kept.
        if (_uiState.value.selectedWalkieChannelId == null) {
            _uiState.value = _uiState.value.copy(selectedWalkieChannelId = channelId)
        }
    }

}
