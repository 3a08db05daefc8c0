package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {
    private var liveSyncJob: Job? = null
    private var notificationJob: Job? = null
    private val _uiState = MutableStateFlow(AppUiState())

    companion object

    private fun stopSecureNotificationLoop() {
        notificationJob?.cancel()
        notificationJob = null
    }

    private fun startLiveSyncLoop() {
        // Guards against launching a second loop while one is still running.
        if (liveSyncJob?.isActive == true) return

        liveSyncJob = viewModelScope.launch {
            while (isActive) {
                // Read fresh on every pass, so a new token or selection applies on the next cycle.
                val sessionToken = _uiState.value.accessToken
                val selectedId = _uiState.value.selectedConversationId

                // Without a token, wait and recheck instead of stopping.
                if (sessionToken.isNullOrBlank()) {
                    delay(5000L)
                    continue
                }

                // Failures are swallowed so one failed flush or load does not end the loop; the
                // next pass retries.
                runCatching {
                    flushPendingMessages(sessionToken)
                    if (!selectedId.isNullOrBlank()) {
                        loadMessages(selectedId, preferCache = true)
                    }
                }

                // Poll faster while messages are still queued
                val backoff = if (_uiState.value.pendingQueueCount > 0) {
                    1500L
                } else {
                    4000L
                }
                delay(backoff)
            }
        }
    }

    private fun stopLiveSyncLoop() {
        liveSyncJob?.cancel()
        liveSyncJob = null
    }

}
