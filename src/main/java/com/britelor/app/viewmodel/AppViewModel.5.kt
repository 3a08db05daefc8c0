package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException

class AppViewModel(
    private val repository: BritelorRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(AppUiState())

    companion object

    /**
     * Crea una conversación con el contacto indicado en newMemberUserId,
     * sincroniza la lista de conversaciones y abre la última creada.
     */
    suspend fun createConversation() {
        // Without an access token this returns silently, leaving loading and error unchanged.
        val token = _uiState.value.accessToken ?: return
        runCatching {
            _uiState.value = _uiState.value.copy(
                loading = true,
                error = null
            )
            repository.createConversation(token, _uiState.value.newMemberUserId)
            val sync = repository.syncConversations(token)
            // The new conversation is assumed to be the last item of the synced list. If the list
            // is empty, nothing is selected and no messages or safety code are loaded.
            val created = sync.items.lastOrNull()
            val firstId = created?.id
            _uiState.value = _uiState.value.copy(
                loading = false,
                conversations = sync.items,
                selectedConversationId = firstId,
                activeConversationTitle = buildConversationTitle(created?.memberUserIds ?: emptyList())
            )
            persistRuntimeState()
            rebuildConversationItems()
            if (firstId != null) loadMessages(firstId)
            if (firstId != null) refreshSafetyCode(firstId)
        }.onFailure { e ->
            val detail = when (e) {
                is HttpException -> when (e.code()) {
                    404 -> "No encontre ese contacto. Usa su usuario o ID correcto"
                    409 -> "El contacto aun no esta listo para conexion segura"
                    else -> "No se pudo crear el chat (" + e.code() + ")"
                }
                else -> e.message ?: "Error creando conversacion"
            }
            // Any failure from the steps above ends here, so loading is always cleared.
            _uiState.value = _uiState.value.copy(loading = false, error = detail)
        }
    }
}
