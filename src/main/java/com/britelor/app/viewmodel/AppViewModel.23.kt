package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

// Members declared elsewhere in this class that are used here:
//   private suspend fun ensureWalkieChannelJoinedAndSubscribe(channelId: String, source: String)
//   fun requestWalkieConnect(token: String, force: Boolean)
//   suspend fun syncWalkieChannels(token: String)
private const val WALKIE_WARMUP_MIN_INTERVAL_MS = 1_200L

class AppViewModel(private val repository: BritelorRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(AppUiState())
    private var walkieLastWarmupAtMs = 0L

    companion object

    suspend fun deleteWalkieChannel(channelId: String) {
        val token = _uiState.value.accessToken ?: return
        if (channelId.isBlank()) return
        runCatching {
            // The selection is cleared only after this call succeeds. A failure in any later step
            // also lands in onFailure.
            repository.deleteWalkieChannel(token, channelId)
            // Clear the selection if the deleted channel was the selected one.
            if (_uiState.value.selectedWalkieChannelId == channelId) {
                _uiState.value = _uiState.value.copy(selectedWalkieChannelId = null)
            }
            syncWalkieChannels(token)
            _uiState.value = _uiState.value.copy(error = "Canal eliminado")
        }.onFailure { error ->
            _uiState.value = _uiState.value.copy(error = error.message ?: "No se pudo eliminar el canal")
        }
    }

    fun selectWalkieChannel(channelId: String) {
        if (channelId.isBlank()) return
        _uiState.value = _uiState.value.copy(selectedWalkieChannelId = channelId)
        viewModelScope.launch {
            // This join runs even when the warmup below is throttled.
            ensureWalkieChannelJoinedAndSubscribe(channelId = channelId, source = "select_channel")
        }
        warmupWalkiePath(source = "select_channel")
    }

    private fun warmupWalkiePath(source: String) {
        val token = _uiState.value.accessToken ?: return
        val now = System.currentTimeMillis()
        // KeepAlive should always run. De lo contrario, throttle para evitar spam de accesos.
        if (source != "keepalive" && (now - walkieLastWarmupAtMs) < WALKIE_WARMUP_MIN_INTERVAL_MS) return
        // The window is stamped before the launch, so a failed connect still holds off the next
        // warmup.
        walkieLastWarmupAtMs = now

        viewModelScope.launch {
            requestWalkieConnect(token = token, force = false)
            // Read after connecting, so this uses the selection at that moment.
            val selected = _uiState.value.selectedWalkieChannelId
            if (!selected.isNullOrBlank()) {
                ensureWalkieChannelJoinedAndSubscribe(channelId = selected, source = source)
            }
        }
    }

}
