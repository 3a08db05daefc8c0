package com.britelor.app.viewmodel

import androidx.lifecycle.ViewModel
import com.britelor.app.data.BritelorRepository
import com.britelor.app.model.AppUiState
import com.britelor.app.walkie.WalkiePcmPlayer
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(
    private val repository: BritelorRepository,
) : ViewModel() {
    private var walkiePlayer: WalkiePcmPlayer? = null
    private val _uiState = MutableStateFlow(AppUiState())

    /**
     * Needs a non-blank access token in the current state; without one it only sets a hint and
     * returns. Any failure from the run replaces the report with a FAIL line, and both paths
     * persist the state.
     */
    suspend fun runLab2EndToEnd() {
        // The token is read once, so every call below uses this value even if the state changes
        // while suspended.
        val token = _uiState.value.accessToken
        if (token.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(labReport = "LAB 2: inicia sesion primero")
            return
        }
        // Shown while runLab2 is suspended, and replaced by the final or failure report.
        _uiState.value = _uiState.value.copy(
            labReport = "LAB 2: ejecutando chat + walkie...",
        )
        try {
            val result = repository.runLab2(token)
            // Only the first step with ok false is reported; a step without a name adds no falla
            // line.
            val failedStep = result.steps.firstOrNull { !it.ok }
            val reportBuilder = StringBuilder()
            reportBuilder.appendLine("LAB 2 ${result.status.uppercase()}")
            reportBuilder.appendLine("inicio=${result.startedAt ?: "-"}")
            reportBuilder.appendLine("fin=${result.finishedAt ?: "-"}")
            reportBuilder.appendLine("pasos=${result.steps.size}")
            if (!failedStep?.name.isNullOrBlank()) {
                reportBuilder.appendLine("falla=${failedStep?.name} ${failedStep?.detail ?: ""}")
            }
            if (!result.error.isNullOrBlank()) {
                reportBuilder.appendLine("error=${result.error}")
            }
            val finalReport = reportBuilder.toString()
            _uiState.value = _uiState.value.copy(labReport = finalReport)
            // Diagnostics are best effort: a failed post is swallowed so it cannot replace the
            // report already shown with the outer FAIL message.
            try {
                repository.postClientDiagnostics(
                    token = token,
                    event = "lab2_mobile_run",
                    details = mapOf(
                        "status" to result.status,
                        "steps" to result.steps.size,
                        "failedStep" to (failedStep?.name ?: "none"),
                    ),
                )
            } catch (_: Throwable) {
                // Best effort.
            }
            persistRuntimeState()
        } catch (t: Throwable) {
            _uiState.value = _uiState.value.copy(
                labReport = "LAB 2 FAIL: ${t.message ?: "sin detalle"}",
            )
            persistRuntimeState()
        }
    }

    fun updateUsername(value: String) {
        // Whitespace is dropped anywhere in the input, so " a b " becomes "ab".
        _uiState.value = _uiState.value.copy(username = value.filter { !it.isWhitespace() })
    }

    fun updatePassword(value: String) {
        _uiState.value = _uiState.value.copy(password = value)
    }

    fun updateMemberUserId(value: String) {
        _uiState.value = _uiState.value.copy(newConversationMemberUserId = value)
    }

    fun updateDraftMessage(value: String) {
        _uiState.value = _uiState.value.copy(draftMessage = value)
        persistRuntimeState()
    }

    fun updateConversationSearchQuery(value: String) {
        _uiState.value = _uiState.value.copy(conversationSearchQuery = value)
    }

    fun setReplyToMessagePreview(value: String?) {
        _uiState.value = _uiState.value.copy(replyToMessagePreview = value)
    }

    fun updateInviteCode(value: String) {
        _uiState.value = _uiState.value.copy(inviteCodeToAccept = value)
        persistRuntimeState()
    }

    fun clearInvitation() {
        _uiState.value = _uiState.value.copy(invitation = null)
    }

    fun clearLabReport() {
        _uiState.value = _uiState.value.copy(labReport = null)
        persistRuntimeState()
    }

    fun setLabBackgroundDiagnosticsEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(labBackgroundDiagnosticsEnabled = enabled)
        persistRuntimeState()
    }

    fun updateWalkieTargetConversation(conversationId: String) {
        _uiState.value = _uiState.value.copy(walkieTargetConversationId = conversationId)
        persistRuntimeState()
    }

    fun updateWalkieAutoPlayEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(walkieAutoPlayEnabled = enabled)
    }

    fun updateWalkiePlaybackGain(gain: Float) {
        // Gain is kept within 1.0 to 6.0, so 0.5 becomes 1.0 and 8.0 becomes 6.0. The player, if
        // one exists, gets the same clamped value.
        val clamped = gain.coerceIn(1.0f, 6.0f)
        _uiState.value = _uiState.value.copy(walkiePlaybackGain = clamped)
        walkiePlayer?.setGain(clamped)
        persistRuntimeState()
    }

    fun updateWalkieAlertSoundEnabled(enabled: Boolean) {
        _uiState.value = _uiState.value.copy(walkieAlertSoundEnabled = enabled)
        persistRuntimeState()
    }

    fun consumeError() {
        if (_uiState.value.error == null) return
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun consumePendingAutoPlayPtt() {
        _uiState.value = _uiState.value.copy(walkiePendingAutoPlayPtt = null)
    }

    companion object
}
