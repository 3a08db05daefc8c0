package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.ContactAliasStore
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    private val repository: BritelorRepository,
    private val aliasStore: ContactAliasStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AppUiState())

    companion object

    fun selectConversation(conversationId: String) {
        val conversation = _uiState.value.conversations.firstOrNull { it.id == conversationId }
        // An already chosen walkie target is kept; the opened conversation becomes the target only
        // when none is set yet.
        val targetConversationId = _uiState.value.walkieTargetConversationId ?: conversationId
        // Copies the map so the previous state is left unchanged, then clears this conversation's
        // unread count.
        val cleanUnread = _uiState.value.unreadByConversation.toMutableMap().apply {
            put(conversationId, 0)
        }
        _uiState.value = _uiState.value.copy(
            selectedConversationId = conversationId,
            selectedConversationTitle = buildConversationTitle(conversation?.memberUserIds.orEmpty()),
            walkieTargetConversationId = targetConversationId,
            unreadByConversation = cleanUnread,
        )
        persistRuntimeState()
        // The title is updated right away; the list rebuild and safety code load afterwards, off
        // the calling thread.
        viewModelScope.launch {
            rebuildConversationItems()
            refreshSafetyCode(conversationId)
        }
    }

    fun updateContactAlias(userId: String, alias: String) {
        if (userId.isBlank()) {
            return
        }
        // The store gets the raw alias, but state keeps the trimmed one, and a blank alias removes
        // the entry.
        aliasStore.setAlias(userId, alias)
        val updatedAliases = _uiState.value.contactAliases.toMutableMap()
        val clean = alias.trim()
        if (clean.isBlank()) {
            updatedAliases.remove(userId)
        } else {
            updatedAliases[userId] = clean
        }

        // The title depends on aliases, so it is rebuilt from the updated map rather than the
        // stored one.
        val selectedConversation = _uiState.value.conversations.firstOrNull {
            it.id == _uiState.value.selectedConversationId
        }
        _uiState.value = _uiState.value.copy(
            contactAliases = updatedAliases,
            selectedConversationTitle = buildConversationTitle(
                memberUserIds = selectedConversation?.memberUserIds.orEmpty(),
                aliases = updatedAliases,
            ),
        )
        persistRuntimeState()

        viewModelScope.launch {
            rebuildConversationItems()
        }
    }

    fun navigateBackInsideApp() {
        // Nothing to leave, so state is neither changed nor persisted.
        if (_uiState.value.selectedConversationId == null) {
            return
        }
        _uiState.value = _uiState.value.copy(
            selectedConversationId = null,
            selectedConversationTitle = "Selecciona una conversacion",
            messages = emptyList(),
        )
        persistRuntimeState()
    }

    fun hasConversationSelected(): Boolean = _uiState.value.selectedConversationId != null

    suspend fun refreshHandshakeStatus(conversationId: String) {
        val token = _uiState.value.accessToken ?: return
        // Failures are swallowed, and the previous handshake values stay.
        runCatching {
            val status = repository.getHandshakeStatus(token, conversationId)
            _uiState.value = _uiState.value.copy(
                peersReady = status.peersReady,
                peerKeyCount = status.peerKeyCount,
                peerKeys = status.peerKeys,
            )
        }
    }

    suspend fun refreshSafetyCode(conversationId: String) {
        val token = _uiState.value.accessToken ?: return
        runCatching {
            val safety = repository.getSafetyCode(token, conversationId)
            _uiState.value = _uiState.value.copy(
                safetyCode = safety.safetyCode,
                safetyQrPayload = safety.qrPayload,
            )
        }.onFailure {
            // Cleared on failure so a code from an earlier conversation is not left on screen.
            _uiState.value = _uiState.value.copy(
                safetyCode = null,
                safetyQrPayload = null,
            )
        }
    }

    suspend fun refreshVerifiedPeers() {
        val token = _uiState.value.accessToken ?: return
        runCatching {
            val envelope = repository.listVerifiedPeers(token)
            _uiState.value = _uiState.value.copy(
                verifiedPeerUserIds = envelope.items.map { it.peerUserId },
            )
            // Runs only when the peer list loaded.
            rebuildConversationItems()
        }
    }

}
