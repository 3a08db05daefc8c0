package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.session.SessionCoordinator
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(
    private val repository: BritelorRepository,
    private val sessionCoordinator: SessionCoordinator
) : ViewModel() {
    private val _uiState = MutableStateFlow(AppUiState())

    companion object

    // Signs in, registers this device, loads conversations and OTA info, then starts the background loops.
    suspend fun login() {
        // Any failure in these steps, including those after the state update, sets errorMessage
        // and clears isLoading. Fields already written stay in place.
        runCatching {
            _uiState.value = _uiState.value.copy(errorMessage = null, isLoading = true)
            val session = repository.login(_uiState.value.username, _uiState.value.password)
            val device = repository.registerDevice(session.accessToken)
            val conversationsResponse = repository.syncConversations(session.accessToken)
            val conversations = conversationsResponse.items
            // Needs the id returned by registerDevice, so it must run after device registration.
            val e2eeKeyReady = repository.ensureE2eePublicKeyUploaded(
                accessToken = session.accessToken,
                deviceId = device.id
            )
            // OTA lookup failure does not block login. The OTA fields stay null and
            // otaUpdateAvailable is false.
            val otaManifest = runCatching { repository.getOtaManifest() }.getOrNull()

            // isLoading is cleared here, before messages, peers and loops are loaded below.
            _uiState.value = _uiState.value.copy(
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                currentUser = session.user,
                currentDeviceId = device.id,
                conversations = conversations,
                selectedConversationId = conversations.firstOrNull()?.id,
                selectedUserId = conversations.firstOrNull()?.id,
                selectedPeerEmail = buildConversationTitle(conversations.firstOrNull()?.memberUserIds ?: emptyList()),
                lastOtaVersion = otaManifest?.version,
                lastOtaApkUrl = otaManifest?.apkUrl,
                lastOtaSha256 = otaManifest?.sha256,
                otaUpdateAvailable = otaManifest?.version?.let { isVersionGreater(it, "0.2.15-retrust") } ?: false,
                e2eePublicKeyBase64 = e2eeKeyReady,
                isLoading = false
            )
            persistRuntimeState()
            hydrateAliases(conversations)
            sessionCoordinator.save(session.accessToken, session.refreshToken, session.user, device.id)
            rebuildConversationItems()
            // Runs only when at least one conversation exists. An empty list leaves the selection
            // null.
            _uiState.value.selectedConversationId?.let { conversationId ->
                loadMessages(conversationId)
                refreshHandshakeStatus(conversationId)
                refreshSafetyCode(conversationId)
            }
            refreshVerifiedPeers()
            refreshPendingQueueCount()
            // Channels are synced before connecting, and the connect is forced.
            syncWalkieChannels(session.accessToken)
            requestWalkieConnect(session.accessToken, force = true)
            startSecureNotificationLoop()
            startLiveSyncLoop()
            startWalkieKeepAliveLoop()
        }.onFailure { throwable ->
            _uiState.value = _uiState.value.copy(errorMessage = throwable.message ?: "Error de login", isLoading = false)
        }
    }
}
