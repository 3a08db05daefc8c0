package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(private val repository: BritelorRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(AppUiState())

    companion object

    // Sends every queued outgoing message; each one is removed from the queue only after it was sent.
    // Diagnostics are best effort and never stop the flush.
    private suspend fun flushPendingMessages(token: String) {
        val pending = repository.listPendingMessages()
        if (pending.isEmpty()) return

        runCatching {
            repository.postClientDiagnostics(token, "flush_start", mapOf("count" to pending.size))
        }

        for (message in pending) {
            val result = runCatching {
                sendMessageWithRetry(token, message.conversationId, message.payload, message.id)
            }
            // A failed send leaves the message queued for a later flush, and the loop still goes
            // on to the next message.
            if (result.isSuccess) {
                repository.removePendingMessage(message.id)
                // The count is re-read from the repository rather than decremented, so the "left"
                // value reported below matches the stored queue.
                refreshPendingQueueCount()
                runCatching {
                    repository.postClientDiagnostics(
                        token,
                        "flush_sent",
                        mapOf(
                            "conversationId" to message.conversationId.takeLast(8),
                            "left" to _uiState.value.pendingQueueCount
                        )
                    )
                }
                // Reloads only the open conversation so the sent message appears there.
                if (_uiState.value.selectedConversationId == message.conversationId) {
                    loadMessages(message.conversationId, preferCache = true)
                }
            } else {
                val reason = result.exceptionOrNull()?.message ?: "unknown"
                runCatching {
                    repository.postClientDiagnostics(
                        token,
                        "flush_fail",
                        mapOf(
                            "conversationId" to message.conversationId.takeLast(8),
                            "reason" to reason.take(140)
                        )
                    )
                }
            }
        }
    }

    private suspend fun refreshPendingQueueCount() {
        val count = repository.listPendingMessages().size
        _uiState.value = _uiState.value.copy(pendingQueueCount = count)
    }

    /**
     * A null token returns before any state change.
     */
    suspend fun syncWalkieChannels(token: String? = _uiState.value.accessToken) {
        if (token == null) return
        runCatching {
            val items = repository.listWalkieChannels(token).items
            val current = _uiState.value.selectedWalkieChannelId
            // Keep the current channel if it still exists, else prefer a joined one, else the first one.
            val selected = if (!current.isNullOrBlank() && items.any { it.id == current }) {
                current
            } else if (items.firstOrNull { it.joined } != null) {
                items.first { it.joined }.id
            } else {
                items.firstOrNull()?.id
            }
            _uiState.value = _uiState.value.copy(
                walkieChannels = items,
                selectedWalkieChannelId = selected
            )
            // Joining runs only when a channel was selected. An empty list leaves the selection
            // null, and a failure here also sets errorMessage.
            selected?.let { ensureWalkieChannelJoinedAndSubscribe(it, "sync_channels") }
        }.onFailure { e ->
            _uiState.value = _uiState.value.copy(
                errorMessage = e.message ?: "No se pudieron cargar canales walkie"
            )
        }
    }
}
