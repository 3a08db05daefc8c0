package com.britelor.app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.walkie.WalkieCrypto
import com.britelor.app.walkie.WalkiePcmPlayer
import java.util.Base64
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : ViewModel() {
    private val repository = BritelorRepository(application)
    private val _uiState = MutableStateFlow(AppUiState())

    private var walkiePlayer: WalkiePcmPlayer? = null
    private var walkieRxWatchdogJob: Job? = null
    private var walkieCurrentRxSessionId: String? = null
    private var walkieTxSessionId: String? = null
    private var walkieLastLocalTxSessionId: String? = null
    @Volatile
    private var walkieRxSessionKey: ByteArray? = null
    private val walkieMemberKeys = mutableMapOf<String, String>()

    companion object

    private fun prepareWalkieRxKey(sessionId: String, senderUserId: String, keys: Map<String, String>) {
        // Cleared first so a key from an earlier session is never left in place if any lookup
        // below bails out.
        walkieRxSessionKey = null
        val me = _uiState.value.currentUser ?: return
        val myId = me.id ?: return
        val wrapped = keys[myId] ?: return
        val senderPub = walkieMemberKeys[senderUserId]
        if (senderPub != null) {
            walkieRxSessionKey = repository.unwrapWalkieSessionKey(senderPub, sessionId, wrapped)
            return
        }
        val token = _uiState.value.accessToken ?: return
        viewModelScope.launch {
            runCatching {
                val pub = repository.getPublicKey(token, senderUserId).publicKey
                walkieMemberKeys[senderUserId] = pub
                // The fetch may finish after a newer stream took over; the key is only installed
                // if this session is still the one being received.
                if (walkieCurrentRxSessionId == sessionId) {
                    walkieRxSessionKey = repository.unwrapWalkieSessionKey(pub, sessionId, wrapped)
                }
            }
        }
    }

    private fun onWalkieStreamChunk(channelId: String, sessionId: String, seq: Int, senderUserId: String, payload: String) {
        if (senderUserId == _uiState.value.currentUser?.id) return // my own chunk echoed back
        // Chunks belonging to our own current or last transmit session are ignored.
        if (sessionId != walkieTxSessionId && sessionId != walkieLastLocalTxSessionId) {
            if (walkieCurrentRxSessionId != sessionId) {
                // New incoming stream: cut off whatever we were already tuned into and
                // play a short chirp before the incoming audio.
                walkiePlayer?.stop()
                playIncomingChirp()
                walkiePlayer = WalkiePcmPlayer(
                    volume = _uiState.value.walkiePlaybackGain
                ).also { it.start() }
                // Resetting the key with the session keeps one stream's key from being applied to
                // another's chunks.
                walkieCurrentRxSessionId = sessionId
                walkieRxSessionKey = null
                _uiState.value = _uiState.value.copy(walkieLastRxChunks = 0)
            }
            val pcm: ByteArray? = when {
                payload.startsWith("PTTENC:") -> {
                    // Until the key is ready, encrypted chunks are dropped without being counted
                    // or re-arming the watchdog.
                    val key = walkieRxSessionKey ?: return
                    WalkieCrypto.decryptChunk(key, seq, payload)
                }
                // Bad Base64 yields null; the chunk is still counted below.
                payload.startsWith("PTTPCM:") -> runCatching { Base64.getDecoder().decode(payload.removePrefix("PTTPCM:")) }.getOrNull()
                else -> null
            }
            if (pcm != null) runCatching { walkiePlayer?.write(pcm) }
            _uiState.value = _uiState.value.copy(
                walkieLastRxChunks = _uiState.value.walkieLastRxChunks + 1,
                walkieLastRxAt = System.currentTimeMillis()
            )
            armRxWatchdog()
        }
    }

    private fun onWalkieStreamEnd(channelId: String, sessionId: String, senderUserId: String) {
        // Ends of our own sessions are ignored; only the session currently being received is settled.
        if (sessionId == walkieTxSessionId || sessionId == walkieLastLocalTxSessionId) return
        if (walkieCurrentRxSessionId == sessionId) {
            walkiePlayer?.stop()
            walkiePlayer = null
            walkieCurrentRxSessionId = null
            // Cancelled here so a pending timeout cannot later stop a player started for a newer
            // session.
            walkieRxWatchdogJob?.cancel()
            walkieRxWatchdogJob = null
        }
    }

    /** Safety net: if no chunk arrives for a while, drop the player so it never hangs. */
    private fun armRxWatchdog() {
        // Only one timer runs, and each chunk pushes the 2500 ms deadline forward.
        walkieRxWatchdogJob?.cancel()
        walkieRxWatchdogJob = viewModelScope.launch {
            delay(2500)
            walkiePlayer?.stop()
            walkiePlayer = null
            // A later chunk of this same session is then treated as a new stream: fresh player,
            // chirp, and its key cleared.
            walkieCurrentRxSessionId = null
        }
    }

}
