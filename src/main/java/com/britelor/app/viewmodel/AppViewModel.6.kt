package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.security.e2ee.E2eeService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.UUID

class AppViewModel : ViewModel() {
    companion object

    /**
     * The callback reads _uiState, declared below; this works because it runs only when the
     * repository reports an unauthorized call, after construction. It drops the token and marks
     * the socket disconnected.
     */
    private val repository = BritelorRepository(
        onUnauthorized = {
            _uiState.value = _uiState.value.copy(
                accessToken = null,
                info = "Sesion cerrada por seguridad. Vuelve a iniciar sesion.",
                error = null,
                socketState = "disconnected",
                socketLatencyMs = null
            )
        }
    )

    private val _uiState = MutableStateFlow(AppUiState())
    suspend fun sendMessage() {
        val token = _uiState.value.accessToken ?: return
        val conversationId = _uiState.value.selectedConversationId ?: return
        val typedText = _uiState.value.draftMessage
        val replyPreview = _uiState.value.replyToMessagePreview
        if (typedText.isBlank()) return
        // One id per typed message, reused for the direct send and for any queued copy, so both
        // carry the same id.
        val clientMessageId = UUID.randomUUID().toString()
        try {
            // The draft is cleared before the network call, so typedText and replyPreview are the
            // only copies kept for queueing on failure.
            _uiState.value = _uiState.value.copy(
                sending = true,
                draftMessage = "",
                replyToMessagePreview = null,
                info = null
            )
            // With reply preview "hi" and text "ok", this gives "[reply] hi\nok".
            // queuePendingMessage builds the same format.
            val payload = if (replyPreview != null) {
                "[reply] $replyPreview\n$typedText"
            } else {
                typedText
            }
            sendMessageWithRetry(
                token = token,
                conversationId = conversationId,
                payload = payload,
                clientMessageId = clientMessageId
            )
            // Diagnostics are best-effort; failures are ignored.
            runCatching {
                // Only the last 8 characters of the conversation id go into diagnostics.
                repository.postClientDiagnostics(
                    token = token,
                    event = "send_ok",
                    payload = mapOf(
                        "conversationId" to conversationId.takeLast(8),
                        "queue" to _uiState.value.pendingQueueCount
                    )
                )
            }
            loadMessages(conversationId, preferCache = true)
            _uiState.value = _uiState.value.copy(
                sending = false,
                draftMessage = "",
                replyToMessagePreview = null
            )
        } catch (error: Throwable) {
            // 413 and 429 do not queue, so the cleared text is dropped. Every other failure queues
            // it under clientMessageId.
            when {
                error is E2eeService.E2eeUnavailable -> {
                    queuePendingMessage(
                        conversationId = conversationId,
                        draft = typedText,
                        replyPreview = replyPreview,
                        clientMessageId = clientMessageId
                    )
                    // A failed handshake refresh must not escape the catch block and skip the
                    // state update below.
                    runCatching { refreshHandshakeStatus(conversationId) }
                    _uiState.value = _uiState.value.copy(
                        sending = false,
                        info = "Cifrado no disponible aun. Mensaje guardado y se enviara seguro automatico"
                    )
                }
                error is HttpException -> {
                    when (error.code()) {
                        409 -> {
                            queuePendingMessage(
                                conversationId = conversationId,
                                draft = typedText,
                                replyPreview = replyPreview,
                                clientMessageId = clientMessageId
                            )
                            runCatching { refreshHandshakeStatus(conversationId) }
                            runCatching {
                                repository.postClientDiagnostics(
                                    token = token,
                                    event = "send_queued_409",
                                    payload = mapOf("conversationId" to conversationId.takeLast(8))
                                )
                            }
                            _uiState.value = _uiState.value.copy(
                                sending = false,
                                info = "Contacto no disponible aun. Mensaje guardado y se enviara automatico"
                            )
                        }
                        413 -> {
                            _uiState.value = _uiState.value.copy(
                                sending = false,
                                info = "Mensaje demasiado largo"
                            )
                        }
                        429 -> {
                            _uiState.value = _uiState.value.copy(
                                sending = false,
                                info = "Demasiados envios seguidos. Espera unos segundos"
                            )
                        }
                        else -> {
                            queuePendingMessage(
                                conversationId = conversationId,
                                draft = typedText,
                                replyPreview = replyPreview,
                                clientMessageId = clientMessageId
                            )
                            _uiState.value = _uiState.value.copy(
                                sending = false,
                                info = "Reintentando envio automatico (${error.code()})"
                            )
                        }
                    }
                }
                else -> {
                    queuePendingMessage(
                        conversationId = conversationId,
                        draft = typedText,
                        replyPreview = replyPreview,
                        clientMessageId = clientMessageId
                    )
                    _uiState.value = _uiState.value.copy(
                        sending = false,
                        info = "Sin conexion. Mensaje guardado y se enviara automatico"
                    )
                }
            }
        }
    }

    /**
     * The default id is used only when the caller has no id yet. sendMessage always passes its
     * own.
     */
    private fun queuePendingMessage(
        conversationId: String,
        draft: String,
        replyPreview: String?,
        clientMessageId: String = UUID.randomUUID().toString()
    ) {
        // A blank draft is never queued.
        if (draft.isBlank()) return
        val payload = if (replyPreview != null) "[reply] $replyPreview\n$draft" else draft
        // The enqueue runs asynchronously, so the caller returns before the message is stored. The
        // count refresh waits until the enqueue completes.
        viewModelScope.launch {
            repository.enqueuePendingMessage(
                conversationId = conversationId,
                plaintext = payload,
                messageId = clientMessageId
            )
            refreshPendingQueueCount()
        }
    }

}
