package com.britelor.app.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorApi
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The default builds its session from the application's base context; passing a repository skips
 * that.
 */
class AppViewModel(
    application: Application,
    private val repository: BritelorRepository =
        BritelorRepository(application, session = BritelorApi.create(application.baseContext).authSession),
) : ViewModel() {
    private val _uiState = kotlinx.coroutines.flow.MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState

    companion object

    suspend fun verifyPeerFingerprint(
        peerUserId: String,
        fingerprint: String,
    ) {
        // Without an access token the call is a silent no-op: no error is shown and isLoading is
        // left untouched.
        val token = _uiState.value.accessToken ?: return
        // Input is checked before any network call, so a blank peer id or a fingerprint not
        // exactly 64 characters long never reaches the repository.
        if (peerUserId.isBlank() || fingerprint.length != 64) {
            _uiState.value = _uiState.value.copy(errorMessage = "Formato invalido de peer o fingerprint")
            return
        }
        try {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            repository.verifyPeerFingerprint(token, peerUserId, fingerprint)
            // Runs inside the same try, so if this refresh throws, an error is shown even though
            // the verification above already succeeded.
            refreshVerifiedPeers()
            _uiState.value = _uiState.value.copy(isLoading = false)
        } catch (e: Throwable) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = e.message ?: "No se pudo verificar fingerprint",
            )
        }
    }

    // Re-trusts the selected peer's current key, then refreshes the handshake,
    // flushes pending messages and reloads the conversation.
    suspend fun reTrustSelectedPeer() {
        val token = _uiState.value.accessToken ?: return
        val conversationId = _uiState.value.selectedConversationId ?: return
        try {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            val trusted = repository.reTrustPeerKey(token, conversationId)
            if (!trusted) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "El contacto aun no publico su clave. Pidele que abra la app.",
                )
                return
            }
            // Failures of these steps are ignored so the conversation still reloads.
            runCatching { refreshHandshakeStatus(conversationId) }
            runCatching { flushPendingMessages(token) }
            // Unlike the two steps above, a failure here is caught below and replaces the success
            // message with an error.
            loadMessages(conversationId, true)
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = "Listo: volviste a confiar en el contacto. Reenviando lo pendiente...",
            )
        } catch (e: Throwable) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = e.message ?: "No se pudo volver a confiar",
            )
        }
    }

    // Uploads this device's E2EE public key and stores the returned fingerprint.
    suspend fun rotateE2eeKeys() {
        val accessToken = _uiState.value.accessToken ?: return
        val deviceId = _uiState.value.deviceId ?: return
        try {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            val newFingerprint = repository.ensureE2eePublicKeyUploaded(accessToken, deviceId)
            // The new fingerprint is stored before the handshake refresh, so it is kept even if
            // that refresh throws.
            _uiState.value = _uiState.value.copy(isLoading = false, myKeyFingerprint = newFingerprint)
            // Refresh the handshake status of the open conversation, if any.
            _uiState.value.selectedConversationId?.let { selectedId ->
                refreshHandshakeStatus(selectedId)
            }
        } catch (e: Throwable) {
            _uiState.value =
                _uiState.value.copy(isLoading = false, errorMessage = e.message ?: "Error rotando llaves E2EE")
        }
    }

}
