package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(
    private val repository: BritelorRepository,
    private val _uiState: MutableStateFlow<AppUiState>,
) : ViewModel() {
    companion object

    // Lab diagnostics: checks the pending message queue before and after a flush.
    suspend fun runLabQuickTest() {
        // Captured once so both early status messages share one timestamp; later messages read the
        // clock again.
        val now = System.currentTimeMillis()
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(statusMessage = "LAB $now: inicia sesion para ejecutar pruebas")
            return
        }
        // Read once before any suspension, so the handshake check and the diagnostics report use
        // the same conversation even if the selection changes meanwhile.
        val selectedConversationId = _uiState.value.selectedConversationId
        _uiState.value = _uiState.value.copy(statusMessage = "LAB $now: ejecutando...")
        runCatching {
            val beforePending = repository.listPendingMessages().size
            if (!selectedConversationId.isNullOrBlank()) {
                refreshHandshakeStatus(selectedConversationId)
            }
            flushPendingMessages(token)
            val afterPending = repository.listPendingMessages().size
            // A failed diagnostics upload does not fail the test.
            runCatching {
                // Only the last 8 characters of the selected id are sent, or "none" when nothing
                // is selected.
                repository.postClientDiagnostics(
                    token,
                    "lab_quick_test",
                    mapOf(
                        "before" to beforePending,
                        "after" to afterPending,
                        "selected" to (selectedConversationId?.takeLast(8) ?: "none"),
                    ),
                )
            }
            // The queue count shown comes from the post-flush listing.
            _uiState.value = _uiState.value.copy(
                pendingQueueCount = afterPending,
                statusMessage = "LAB ${System.currentTimeMillis()}: cola antes=$beforePending, despues=$afterPending",
            )
        }.onFailure {
            _uiState.value = _uiState.value.copy(statusMessage = "LAB ${System.currentTimeMillis()} fallo: ${it.message ?: "sin detalle"}")
        }
    }

    /**
     * Unlike runLabQuickTest, failures from listing or flushing are not caught here and reach the
     * caller.
     */
    suspend fun forceFlushNow() {
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(statusMessage = "LAB: inicia sesion para forzar envio")
            return
        }
        val before = repository.listPendingMessages().size
        flushPendingMessages(token)
        val after = repository.listPendingMessages().size
        // A failed diagnostics upload is ignored.
        runCatching {
            repository.postClientDiagnostics(token, "lab_force_flush", mapOf("before" to before, "after" to after))
        }
        _uiState.value = _uiState.value.copy(
            pendingQueueCount = after,
            statusMessage = "LAB ${System.currentTimeMillis()}: forzar envio antes=$before, despues=$after",
        )
    }
}
