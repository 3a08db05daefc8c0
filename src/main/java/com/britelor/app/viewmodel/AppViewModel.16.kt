package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    companion object

    private lateinit var repository: BritelorRepository
    private lateinit var _uiState: MutableStateFlow<AppUiState>
    private var lastNetworkRestoreAtMs: Long = 0L
    private var walkieReconnectFailures = 0

    fun onNetworkRestored() {
        val token = _uiState.value.accessToken ?: return
        if (token.isBlank()) return
        val now = System.currentTimeMillis()
        // Ignore restore events arriving within 4 seconds of the previous one.
        if (now - lastNetworkRestoreAtMs < 4_000) return
        // Set only after the token checks pass, so tokenless events don't open the 4-second
        // window.
        lastNetworkRestoreAtMs = now
        viewModelScope.launch {
            // Errors are swallowed so a failed refresh still lets flush and reconnect run.
            runCatching { refreshSession() }
            // Read again because refreshSession may replace or clear the token; null stops the
            // rest.
            val validToken = _uiState.value.accessToken ?: return@launch
            runCatching { flushPendingMessages(validToken) }
            runCatching { refreshPendingQueueCount() }
            walkieReconnectFailures = 0
            requestWalkieConnect(validToken, force = true)
        }
    }

    fun onAppForeground() {
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) return
        // Captured before launch, so later selection changes don't affect this sync.
        val selected = _uiState.value.selectedConversationId
        viewModelScope.launch {
            runCatching { refreshSession() }
            val active = _uiState.value.accessToken ?: return@launch
            // A failure here skips every later step in this block, including the walkie reconnect.
            runCatching {
                flushPendingMessages(active)
                val sync = repository.syncConversations(active)
                val preservedConversations = keepCachedConversationsIfFetchIsEmpty(sync.items)
                _uiState.value = _uiState.value.copy(
                    conversations = preservedConversations
                )
                hydrateAliases(preservedConversations)
                rebuildConversationItems()
                if (!selected.isNullOrBlank()) {
                    loadMessages(selected, preferCache = true)
                    refreshHandshakeStatus(selected)
                    refreshSafetyCode(selected)
                }
                refreshVerifiedPeers()
                refreshPendingQueueCount()
                syncWalkieChannels(active)
                requestWalkieConnect(active, force = true)
                refreshBackgroundSyncStatus()
            }
        }
        // These loops start immediately, without waiting for the launched sync to finish.
        startSecureNotificationLoop()
        startLiveSyncLoop()
        startWalkieKeepAliveLoop()
    }
}
