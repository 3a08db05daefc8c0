package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(
    private val repository: BritelorRepository,
    private val _uiState: MutableStateFlow<AppUiState>
) : ViewModel() {

    companion object

    suspend fun runLabFullAudit() {
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(
                labReport = "LAB: inicia sesion para auditoria"
            )
            return
        }

        val selected = _uiState.value.selectedConversationId
        val selectedToken = selected?.takeLast(8) ?: "none"

        val queueBefore = repository.listPendingMessages().size
        val queuePreview = repository.listPendingMessages().take(3).joinToString(",") { item ->
            "q:${item.conversationId.takeLast(6)}:${item.status}:${item.attempts}"
        }

        var handshakeStatus = "none"
        var peerKeyCount = 0
        var autoVerified = 0
        if (!selected.isNullOrBlank()) {
            runCatching {
                val handshake = repository.getHandshakeStatus(token, selected)
                handshakeStatus = if (handshake.peersReady) "ready" else "pending"
                peerKeyCount = handshake.peerKeyCount

                // Verify every peer key that is not yet in the verified list
                val verifiedPeers = repository.listVerifiedPeers(token).items.map { it.peerUserId }.toSet()
                handshake.peerKeys.forEach { peer ->
                    if (!verifiedPeers.contains(peer.userId)) {
                        runCatching {
                            repository.verifyPeerFingerprint(token, peer.userId, peer.fingerprint)
                            autoVerified += 1
                        }
                    }
                }
            }
        }

        flushPendingMessages(token)
        val queueAfter = repository.listPendingMessages().size

        val conversations = runCatching {
            repository.syncConversations(token).items.size
        }.getOrDefault(_uiState.value.conversations.size)

        val checks = buildModuleHealthChecks(
            tokenPresent = !token.isNullOrBlank(),
            handshakeState = handshakeStatus,
            queueAfter = queueAfter,
            convCount = conversations
        )
        val failedModules = checks.filter { !it.ok }
        val overall = if (failedModules.isEmpty()) "PASS" else "FAIL"

        val report = buildString {
            appendLine("LAB ${System.currentTimeMillis()}")
            appendLine("result=$overall")
            appendLine("chat=$selectedToken")
            appendLine("handshake=$handshakeStatus peers=$peerKeyCount")
            appendLine("autoVerified=$autoVerified")
            appendLine("cola: $queueBefore -> $queueAfter")
            appendLine("conversaciones=$conversations")
            appendLine("colaConv=$queuePreview")
            appendLine("checks:")
            checks.forEach { check ->
                appendLine("- ${check.module}=${if (check.ok) "PASS" else "FAIL"} (${check.reason})")
            }
        }

        runCatching {
            repository.postClientDiagnostics(
                token,
                "lab_full_audit",
                mapOf(
                    "result" to overall,
                    "failedCount" to failedModules.size,
                    "failedModules" to failedModules.joinToString(",") { it.module },
                    "selected" to selectedToken,
                    "handshake" to handshakeStatus,
                    "peers" to peerKeyCount,
                    "autoVerified" to autoVerified,
                    "queueBefore" to queueBefore,
                    "queueAfter" to queueAfter,
                    "conversations" to conversations,
                    "queuePreview" to queuePreview
                )
            )
        }

        _uiState.value = _uiState.value.copy(
            pendingQueueCount = queueAfter,
            labReport = report
        )
        persistRuntimeState()
    }

}
