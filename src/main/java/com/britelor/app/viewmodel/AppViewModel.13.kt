package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(private val repository: BritelorRepository) : ViewModel() {

    companion object

    private val _uiState = MutableStateFlow(AppUiState())

    // Shows the cached messages first, then syncs with the server, marks incoming messages
    // as read and collects the status of the user's own messages.
    suspend fun loadMessages(conversationId: String, preferCache: Boolean) {
        val accessToken = _uiState.value.accessToken ?: return

        if (preferCache && _uiState.value.selectedConversationId != conversationId) {
            return
        }

        val selectedConversation = _uiState.value.conversations.firstOrNull { it.id == conversationId }

        val cachedMessages = repository.getCachedMessages(conversationId)
        // With preferCache the cache replaces the list even when empty; otherwise only a non-empty
        // cache is shown, so an existing list is not wiped.
        if ((preferCache || cachedMessages.isNotEmpty()) &&
            (!preferCache || _uiState.value.selectedConversationId == conversationId)
        ) {
            _uiState.value = _uiState.value.copy(
                messages = cachedMessages,
                conversationTitle = buildConversationTitle(selectedConversation?.memberUserIds ?: emptyList())
            )
        }

        try {
            val syncedMessages = repository.syncMessages(accessToken, conversationId)
            val deviceId = _uiState.value.deviceId

            if (!deviceId.isNullOrBlank()) {
                // Each read mark is wrapped on its own, so one failure neither stops the others
                // nor aborts the sync.
                syncedMessages
                    .filter { it.senderUserId != _uiState.value.currentUser?.id }
                    .forEach { message ->
                        runCatching { repository.markMessageRead(accessToken, message.id, deviceId) }
                    }
            }

            val outgoingStatuses = mutableMapOf<String, String>()
            // Statuses that fail to load are skipped; the rest are merged over the existing map,
            // keeping earlier entries.
            syncedMessages
                .filter { it.senderUserId == _uiState.value.currentUser?.id }
                .forEach { message ->
                    val outgoingStatus = runCatching { repository.getMessageStatus(accessToken, message.id).status }.getOrNull()
                    if (outgoingStatus != null) {
                        outgoingStatuses[message.id] = outgoingStatus
                    }
                }

            // The sync may take a while, so with preferCache the selection is checked again and
            // the result is dropped if the user has switched conversation meanwhile.
            if (preferCache && _uiState.value.selectedConversationId != conversationId) {
                return
            }

            _uiState.value = _uiState.value.copy(
                messages = syncedMessages,
                messageStatusById = _uiState.value.messageStatusById + outgoingStatuses,
                conversationTitle = buildConversationTitle(selectedConversation?.memberUserIds ?: emptyList())
            )
            rebuildConversationItems()
        } catch (cause: Throwable) {
            if (preferCache && _uiState.value.selectedConversationId != conversationId) {
                return
            }

            // Falls back to the cache read before the sync.
            _uiState.value = _uiState.value.copy(
                messages = cachedMessages,
                errorMessage = cause.message ?: "Error cargando mensajes"
            )
        }
    }

}
