package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.AppRuntimeStore
import com.britelor.app.data.local.ContactAliasStore
import com.britelor.app.data.local.StoredRuntimeState
import com.britelor.app.model.AppUiState
import com.britelor.app.model.ConversationListItem
import com.britelor.app.model.ConversationResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    private val repository: BritelorRepository,
    private val aliasStore: ContactAliasStore,
    private val runtimeStore: AppRuntimeStore
) : ViewModel() {
    companion object

    private val _uiState = MutableStateFlow(AppUiState())

    fun togglePinnedConversation(conversationId: String) {
        val updated = _uiState.value.pinnedConversationIds.toMutableSet()
        // add returns false when the id is already present, which turns the add into a removal.
        if (!updated.add(conversationId)) {
            updated.remove(conversationId)
        }
        _uiState.value = _uiState.value.copy(pinnedConversationIds = updated)
        // Pinning changes the sort order, so the list is rebuilt.
        viewModelScope.launch { rebuildConversationItems() }
    }

    fun toggleMutedConversation(conversationId: String) {
        val updated = _uiState.value.mutedConversationIds.toMutableSet()
        if (!updated.add(conversationId)) {
            updated.remove(conversationId)
        }
        _uiState.value = _uiState.value.copy(mutedConversationIds = updated)
        viewModelScope.launch { rebuildConversationItems() }
    }

    private fun buildConversationTitle(
        memberUserIds: List<String>,
        aliases: Map<String, String> = _uiState.value.contactAliases
    ): String {
        if (memberUserIds.isEmpty()) return "Selecciona una conversacion"
        val currentUserId = _uiState.value.currentUser?.id

        return memberUserIds.joinToString(", ") { userId ->
            when {
                userId == currentUserId -> "Tu"
                !aliases[userId].isNullOrBlank() -> aliases[userId].orEmpty()
                // Long ids are cut for display, e.g. a 20-character id shows its first 8
                // characters plus "...".
                userId.length > 12 -> "${userId.take(8)}..."
                else -> userId
            }
        }
    }

    private fun normalizeInviteCode(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        // Accepts either a bare code or a link carrying it, e.g. "...?code=ABC&x=1" gives "ABC".
        // Input without a code parameter is returned trimmed as is.
        val extracted = Regex("[?&]code=([^&]+)", RegexOption.IGNORE_CASE)
            .find(trimmed)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        return extracted ?: trimmed
    }

    private fun isVersionGreater(remote: String, local: String): Boolean {
        fun parts(v: String): List<Int> {
            return v.split(".").map { part ->
                // Keep only the leading digits of each component (e.g. "11-beta" -> 11)
                val numericPart = part.takeWhile { it.isDigit() }
                // A component with no leading digit, such as "beta" or an empty string, counts as
                // 0.
                numericPart.toIntOrNull() ?: 0
            }
        }

        val r = parts(remote)
        val l = parts(local)
        val maxLen = maxOf(r.size, l.size)
        // Shorter versions are padded with 0, so "1.2" and "1.2.0" compare equal and return false.
        // Components compare as numbers, so "1.10" is greater than "1.9".
        for (i in 0 until maxLen) {
            val rv = r.getOrElse(i) { 0 }
            val lv = l.getOrElse(i) { 0 }
            if (rv != lv) return rv > lv
        }
        return false
    }

    private suspend fun rebuildConversationItems() {
        val state = _uiState.value
        val items = state.conversations.map { conversation ->
            val latest = repository.getLatestCachedMessage(conversation.id)
            val peerIds = conversation.memberUserIds.filter { it != state.currentUser?.id }
            // Secure needs at least one peer and every peer verified, so a conversation holding
            // only the current user is never secure.
            val isSecure = peerIds.isNotEmpty() && peerIds.all { state.verifiedPeerIds.contains(it) }
            ConversationListItem(
                conversation = conversation,
                lastMessagePreview = latest?.ciphertext,
                lastMessageTimestamp = latest?.createdAt,
                unreadCount = state.unreadByConversation[conversation.id] ?: 0,
                isPinned = state.pinnedConversationIds.contains(conversation.id),
                isMuted = state.mutedConversationIds.contains(conversation.id),
                isSecure = isSecure
            )
        }

        // Pinned first, then newest first. A missing timestamp counts as 0 and sinks to the
        // bottom.
        val sorted = items.sortedWith(
            compareByDescending<ConversationListItem> { it.isPinned }
                .thenByDescending { it.lastMessageTimestamp ?: 0L }
        )
        _uiState.value = _uiState.value.copy(conversationItems = sorted)
    }

    private fun hydrateAliases(conversations: List<ConversationResponse>) {
        val current = _uiState.value.contactAliases.toMutableMap()
        conversations
            .flatMap { it.memberUserIds }
            .distinct()
            .filter { it != _uiState.value.currentUser?.id }
            .forEach { userId ->
                aliasStore.getAlias(userId)?.takeIf { it.isNotBlank() }?.let { alias ->
                    current[userId] = alias
                }
            }
        _uiState.value = _uiState.value.copy(contactAliases = current)
    }

    private fun resolvePersistedConversationId(
        conversations: List<ConversationResponse>,
        preferredId: String?
    ): String? {
        return when {
            // A saved id is kept only if that conversation still exists. Otherwise this falls back
            // to the first one, or null for an empty list.
            !preferredId.isNullOrBlank() && conversations.any { it.id == preferredId } -> preferredId
            else -> conversations.firstOrNull()?.id
        }
    }

    private fun persistRuntimeState() {
        val state = _uiState.value
        runtimeStore.save(
            StoredRuntimeState(
                selectedConversationId = state.selectedConversationId,
                walkieTargetConversationId = state.walkieTargetConversationId,
                draftMessage = state.draftMessage,
                inviteCode = state.inviteCode,
                labReport = state.labReport,
                labBackgroundDiagnosticsEnabled = state.labBackgroundDiagnosticsEnabled,
                walkiePlaybackGain = state.walkiePlaybackGain,
                walkieAlertSoundEnabled = state.walkieAlertSoundEnabled
            )
        )
    }

    private data class ModuleHealthCheck(
        val module: String,
        val ok: Boolean,
        val reason: String
    )

}
