package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.session.SessionCoordinator
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel : ViewModel() {
    private val repository = BritelorRepository()
    private val sessionCoordinator = SessionCoordinator.getInstance(repository)
    private val _uiState = MutableStateFlow(AppUiState())

    // Restores the stored session: refreshes its tokens, re-syncs conversations and walkie channels,
    // and keeps the local session with the background loops running when a step fails.
    private suspend fun restoreSessionIfAvailable() {
        val snapshot = sessionCoordinator.load() ?: return
        // The stored tokens are published before any network call so that a failed refresh still
        // leaves the local session in the UI state.
        _uiState.value = _uiState.value.copy(
            accessToken = snapshot.accessToken,
            refreshToken = snapshot.refreshToken,
            currentUser = snapshot.user,
            deviceId = snapshot.deviceId,
            isLoading = true
        )
        runCatching {
            val refreshed = refreshTokensResilient(snapshot.refreshToken)
            if (refreshed == null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Sin conexion para restaurar sesion. Se reintentara automaticamente."
                )
                // This return leaves the whole function, not just the runCatching block, so the
                // background loops are not started and onFailure does not run on this path.
                return
            }
            val session = refreshed
            // The stored device id is kept when present, and a new device is registered only when
            // the snapshot has none.
            val preservedDeviceId = snapshot.deviceId ?: repository.registerDevice(session.accessToken).id
            val conversations = repository.syncConversations(session.accessToken).items
            val resolvedDeviceId = preservedDeviceId
            val e2eePublicKey = repository.ensureE2eePublicKeyUploaded(session.accessToken, resolvedDeviceId)
            val previousSelectedId = _uiState.value.selectedConversationId
            // The previously selected and walkie target ids are checked against the freshly synced
            // list, so stale ids are resolved before they are used.
            val resolvedSelectedId = resolvePersistedConversationId(conversations, previousSelectedId)
            val resolvedWalkieTargetId = resolvePersistedConversationId(
                conversations = conversations,
                preferredId = _uiState.value.walkieTargetConversationId
            )
            _uiState.value = _uiState.value.copy(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                deviceId = resolvedDeviceId,
                localE2eePublicKey = e2eePublicKey,
                conversations = conversations,
                selectedConversationId = resolvedSelectedId,
                walkieTargetConversationId = resolvedWalkieTargetId,
                activeConversationTitle = buildConversationTitle(
                    conversations.firstOrNull { it.id == resolvedSelectedId }?.memberUserIds ?: emptyList()
                )
            )
            persistRuntimeState()
            // This runs after the state update, so the saved user is the snapshot user copied into
            // the state above.
            sessionCoordinator.save(
                session.accessToken,
                session.refreshToken,
                _uiState.value.currentUser,
                resolvedDeviceId
            )
            rebuildConversationItems()
            val selectedConversationId = _uiState.value.selectedConversationId
            if (selectedConversationId != null) {
                loadMessages(selectedConversationId)
                refreshHandshakeStatus(selectedConversationId)
                refreshSafetyCode(selectedConversationId)
            }
            refreshVerifiedPeers()
            refreshPendingQueueCount()
            syncWalkieChannels(session.accessToken)
            requestWalkieConnect(session.accessToken, true)
            startSecureNotificationLoop()
            startLiveSyncLoop()
            startWalkieKeepAliveLoop()
        }.onFailure { error ->
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                error = "Restauracion parcial: seguimos con sesion local (${error.message ?: "sin detalle"})"
            )
            // On any thrown step the loops still start with the local tokens set at the beginning.
            startSecureNotificationLoop()
            startLiveSyncLoop()
            startWalkieKeepAliveLoop()
        }
    }

    companion object
}
