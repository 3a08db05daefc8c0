package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import java.security.MessageDigest
import java.util.Base64

class AppViewModel : ViewModel() {
    private val repository = BritelorRepository()
    private val _uiState = MutableStateFlow(AppUiState())
    private val walkieMemberKeys = mutableMapOf<String, String>()
    private var walkieMemberKeysChannelId: String? = null

    companion object

    // Verifies every peer key of the conversation that is not yet in the verified list
    // and returns how many verifications succeeded.
    private suspend fun tryAutoVerifyPeersForConversation(token: String, conversationId: String): Int {
        val status = runCatching {
            repository.getHandshakeStatus(accessToken = token, conversationId = conversationId)
        }.getOrNull() ?: return 0

        if (status.peerKeys.isEmpty()) return 0

        val verifiedPeerIds = runCatching {
            repository.listVerifiedPeers(token).items.map { it.peerUserId }.toSet()
        }.getOrDefault(emptySet())

        var newlyVerified = 0
        status.peerKeys.forEach { peerKey ->
            if (peerKey.userId in verifiedPeerIds) return@forEach
            val verified = runCatching {
                repository.verifyPeerFingerprint(
                    accessToken = token,
                    targetUserId = peerKey.userId,
                    fingerprint = peerKey.fingerprint
                )
            }.isSuccess
            if (verified) newlyVerified += 1
        }
        return newlyVerified
    }

    suspend fun sendPttAudio(
        audioBytes: ByteArray,
        durationMs: Long = 0L,
        codec: String = "aac",
        sampleRate: Int = 16_000,
        bitRate: Int = 32_000
    ) {
        val targetId = _uiState.value.walkieTargetConversationId ?: _uiState.value.selectedConversationId ?: return
        val token = _uiState.value.accessToken ?: return
        if (audioBytes.isEmpty()) return
        runCatching {
            _uiState.value = _uiState.value.copy(isSending = true, errorMessage = null)
            val audioBase64 = Base64.getEncoder().encodeToString(audioBytes)
            val checksum = MessageDigest.getInstance("SHA-256")
                .digest(audioBytes)
                .joinToString("") { b -> "%02x".format(b) }
            val metadataJson = JSONObject().apply {
                put("v", 2)
                put("codec", codec)
                put("mime", "audio/mp4")
                put("durationMs", durationMs)
                put("sampleRate", sampleRate)
                put("bitRate", bitRate)
                put("checksum", checksum)
            }
            val payload = "PTTv2:$metadataJson;base64,$audioBase64"
            val user = _uiState.value.currentUser?.id
            checkNotNull(user) { "Sin usuario activo para cifrar" }
            val deviceId = _uiState.value.deviceId
            repository.sendMessage(
                accessToken = token,
                conversationId = targetId,
                senderDeviceId = deviceId,
                senderUserId = user,
                content = payload
            )
            loadMessages(conversationId = targetId, preferCache = true)
            _uiState.value = _uiState.value.copy(isSending = false)
        }.onFailure { throwable ->
            val errorMessage = if (throwable is HttpException) {
                when (throwable.code()) {
                    409 -> "No se puede enviar audio aun: verifica seguridad del chat"
                    413 -> "Audio demasiado largo. Intenta un mensaje mas corto"
                    429 -> "Demasiados envios seguidos. Espera unos segundos"
                    else -> "Error enviando audio PTT (${throwable.code()})"
                }
            } else {
                throwable.message ?: "Error enviando audio PTT"
            }
            _uiState.value = _uiState.value.copy(isSending = false, errorMessage = errorMessage)
        }
    }

    private fun refreshWalkieMemberKeys(channelId: String) {
        val token = _uiState.value.accessToken ?: return
        viewModelScope.launch {
            runCatching { repository.getWalkieChannelKeys(token, channelId) }
                .onSuccess { response ->
                    walkieMemberKeys.clear()
                    response.members.forEach { member ->
                        walkieMemberKeys[member.userId] = member.publicKey
                    }
                    walkieMemberKeysChannelId = channelId
                }
        }
    }

}
