package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException

class AppViewModel(
    private val repository: BritelorRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AppUiState())

    // Joins a conversation from a typed or scanned invite code, then refreshes
    // the conversation list, messages, handshake status and safety code.
    // Any failure is reported through the invitation error in the UI state.
    suspend fun acceptInvitationFromInput(input: String) {
        // Without an access token this returns silently, with no error or busy flag.
        val accessToken = _uiState.value.accessToken ?: return
        val code = normalizeInviteCode(input)
        // A code that normalizes to blank sends no request and changes no state.
        if (code.isBlank()) return

        runCatching {
            _uiState.value = _uiState.value.copy(
                isAcceptingInvitation = true,
                invitationError = null,
            )
            val response = repository.acceptInvitation(accessToken, code)
            val items = repository.syncConversations(accessToken).items
            // The busy flag clears here, before the follow-up loads. A throw from any later step
            // still reaches onFailure and sets an invitation error, even though the join
            // succeeded.
            _uiState.value = _uiState.value.copy(
                conversations = items,
                activeConversationId = response.id,
                activeConversationTitle = buildConversationTitle(response.memberUserIds),
                messageDraft = "",
                isAcceptingInvitation = false,
            )
            persistRuntimeState()
            hydrateAliases(items)
            rebuildConversationItems()
            loadMessages(response.id)
            refreshHandshakeStatus(response.id)
            refreshSafetyCode(response.id)
        }.onFailure { e ->
            val message = if (e is HttpException) {
                // Known HTTP statuses get their own message; any other status shows its number.
                when (e.code()) {
                    404 -> "Codigo no valido. Verifica o vuelve a escanear"
                    429 -> "Demasiados intentos. Espera unos segundos"
                    409 -> "Este codigo ya se uso o expiro. Genera uno nuevo"
                    410 -> "Invitacion vencida. Solicita otra"
                    else -> "No se pudo unir con ese codigo (${e.code()})"
                }
            } else {
                e.message ?: "Error aceptando invitacion"
            }
            _uiState.value = _uiState.value.copy(
                isAcceptingInvitation = false,
                invitationError = message,
            )
        }
    }

    companion object
}
