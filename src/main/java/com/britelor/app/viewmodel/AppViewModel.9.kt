package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.walkie.WalkieCrypto
import com.britelor.app.walkie.WalkieRealtimeClient
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    private val repository: BritelorRepository,
    private val walkieRealtime: WalkieRealtimeClient
) : ViewModel() {

    companion object

    private val _uiState = MutableStateFlow(AppUiState())

    private var walkieTxSessionId: String? = null
    private var walkieLastLocalTxSessionId: String? = null
    private val walkieMemberKeys = mutableMapOf<String, String>()
    private var walkieMemberKeysChannelId: String? = null
    private var walkieTxSessionKey: ByteArray? = null
    private var walkieTxSeq: Int = 0

    /**
     * Returns the new session id, or null with a status message when any precondition fails.
     * Callers should only send chunks after a non-null result.
     */
    fun startWalkieTransmission(): String? {
        val accessToken = _uiState.value.accessToken
        if (accessToken.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(statusMessage = "Inicia sesion para usar walkie")
            return null
        }
        if (!_uiState.value.walkieRealtimeConnected) {
            warmupWalkiePath("ptt_start_no_ws")
            _uiState.value = _uiState.value.copy(statusMessage = "Walkie inicializando... espera 1 segundo")
            return null
        }
        val channelId = _uiState.value.selectedWalkieChannelId
        if (channelId.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(statusMessage = "Selecciona un canal walkie")
            return null
        }
        if (_uiState.value.walkieSubscribedChannelId != channelId) {
            warmupWalkiePath("ptt_start_not_ready")
            _uiState.value = _uiState.value.copy(statusMessage = "Preparando canal walkie... un segundo")
            return null
        }
        // Member keys must belong to this channel before the session key can be wrapped. This
        // press only starts the refresh, so the user has to press again.
        if (walkieMemberKeysChannelId != channelId) {
            refreshWalkieMemberKeys(channelId)
            _uiState.value = _uiState.value.copy(statusMessage = "Preparando cifrado del canal... un segundo")
            return null
        }
        val sid = UUID.randomUUID().toString()
        walkieTxSessionId = sid
        walkieLastLocalTxSessionId = sid
        // Each session gets a fresh key, so its sequence restarts at 0.
        walkieTxSeq = 0
        val key = WalkieCrypto.newSessionKey()
        walkieTxSessionKey = key
        // A null user id filters out no member.
        val me = _uiState.value.currentUser?.id
        // Wrap the session key for every other channel member; members whose wrap fails are skipped.
        val wrappedKeys = walkieMemberKeys
            .filterKeys { it != me }
            .mapNotNull { (uid, peerPub) ->
                runCatching { repository.wrapWalkieSessionKey(uid, peerPub, sid, key) }
                    .onSuccess { return@mapNotNull uid to it }
                null
            }
            .toMap()
        val okStart = walkieRealtime.sendPttStart(channelId, sid, wrappedKeys)
        if (!okStart) {
            _uiState.value = _uiState.value.copy(statusMessage = "Walkie no conectado")
            // Clearing only the session id is enough to make sendWalkieChunk and
            // endWalkieTransmission return early for this failed start.
            walkieTxSessionId = null
            viewModelScope.launch {
                runCatching {
                    // Only the last 8 characters of ids are reported, and a failed report is
                    // swallowed.
                    repository.postClientDiagnostics(
                        token = accessToken,
                        event = "walkie_tx_start_fail",
                        meta = mapOf("channelId" to channelId.takeLast(8), "reason" to "send_false")
                    )
                }
            }
            return null
        }
        viewModelScope.launch {
            runCatching {
                repository.postClientDiagnostics(
                    token = accessToken,
                    event = "walkie_tx_start_ok",
                    meta = mapOf("channelId" to channelId.takeLast(8), "sessionId" to sid.takeLast(8))
                )
            }
        }
        _uiState.value = _uiState.value.copy(
            walkieLastTxError = null,
            walkieLastTxChunks = 0,
            walkieDiagAt = System.currentTimeMillis()
        )
        return sid
    }

    fun sendWalkieChunk(pcmBytes: ByteArray) {
        val channelId = _uiState.value.selectedWalkieChannelId ?: return
        val sid = walkieTxSessionId ?: return
        // Empty buffers return before encryption, so they use up no sequence number.
        if (pcmBytes.isEmpty()) return
        val key = walkieTxSessionKey ?: return
        val payload = WalkieCrypto.encryptChunk(key, walkieTxSeq, pcmBytes)
        val queued = walkieRealtime.sendPttChunk(channelId, sid, walkieTxSeq, payload)
        // The sequence number advances even when the chunk was not queued, so no number is passed
        // to encryptChunk twice under the same session key.
        walkieTxSeq += 1
        if (queued) {
            val nextCount = _uiState.value.walkieLastTxChunks + 1
            _uiState.value = _uiState.value.copy(
                walkieLastTxChunks = nextCount,
                walkieDiagAt = System.currentTimeMillis()
            )
        }
    }

    fun endWalkieTransmission() {
        val channelId = _uiState.value.selectedWalkieChannelId ?: return
        val sid = walkieTxSessionId ?: return
        walkieRealtime.sendPttEnd(channelId, sid)
        // The ended session stays recorded as the last local one after the active session is
        // cleared.
        walkieLastLocalTxSessionId = sid
        walkieTxSessionId = null
        walkieTxSessionKey = null
        walkieTxSeq = 0
    }

}
