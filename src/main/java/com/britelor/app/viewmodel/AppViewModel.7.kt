package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.security.e2ee.E2eeService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException

class AppViewModel : ViewModel() {
    companion object

    private val repository = BritelorRepository()

    private val _uiState = MutableStateFlow(AppUiState())

    /**
     * Makes up to three attempts, one per entry in backoffDelaysMs. Only 700 ms and 1500 ms are
     * ever waited, so retries add at most 2200 ms of sleep.
     */
    private suspend fun sendMessageWithRetry(
        token: String,
        conversationId: String,
        payload: String,
        clientMessageId: String
    ) {
        val currentUser = _uiState.value.currentUser
        val senderUserId = currentUser?.id
            ?: throw IllegalStateException("Sin usuario activo para cifrar")
        var lastError: Throwable? = null
        val backoffDelaysMs = listOf(700L, 1500L, 2500L)

        backoffDelaysMs.forEachIndexed { index, waitMs ->
            val currentDeviceId = _uiState.value.deviceId
            try {
                repository.sendMessage(
                    token = token,
                    conversationId = conversationId,
                    senderDeviceId = currentDeviceId,
                    senderUserId = senderUserId,
                    plaintext = payload,
                    requestId = clientMessageId
                )
                // forEachIndexed is inline, so this returns from sendMessageWithRetry itself and
                // skips all remaining attempts.
                return
            } catch (e: Throwable) {
                // Only a 409 conflict or missing E2EE keys are worth another attempt
                val recoverable = (e is HttpException && e.code() == 409) ||
                    e is E2eeService.E2eeUnavailable
                if (!recoverable) throw e

                // Each recovery step runs in runCatching, so its failure never replaces the
                // original error. A failed verification counts as zero peers.
                val verifiedCount = runCatching {
                    tryAutoVerifyPeersForConversation(token, conversationId)
                }.getOrDefault(0)
                if (verifiedCount > 0) {
                    runCatching {
                        repository.postClientDiagnostics(
                            token,
                            "auto_verify_on_409",
                            mapOf(
                                "conversationId" to conversationId.takeLast(8),
                                "count" to verifiedCount
                            )
                        )
                    }
                }
                runCatching { refreshHandshakeStatus(conversationId) }
                runCatching {
                    val envelope = repository.syncConversations(token)
                    _uiState.value = _uiState.value.copy(conversations = envelope.items)
                    rebuildConversationItems()
                }
                lastError = e
            }

            // No wait follows the final attempt, so the 2500 ms entry is never used.
            if (index < backoffDelaysMs.lastIndex) {
                delay(waitMs)
            }
        }

        throw lastError ?: IllegalStateException("No se pudo enviar mensaje seguro")
    }

}
