/*
 * An immutable runtime state whose defaults mean nothing is selected, the draft and invite code
 * are empty, diagnostics are off, the alert sound is on and gain is 2.5.
 */
package com.britelor.app.data.local

data class StoredRuntimeState(
    val selectedConversationId: String? = null,
    val walkieTargetConversationId: String? = null,
    val draftMessage: String = "",
    val inviteCode: String = "",
    val labReport: String? = null,
    val labBackgroundDiagnosticsEnabled: Boolean = false,
    val walkiePlaybackGain: Float = 2.5f,
    val walkieAlertSoundEnabled: Boolean = true
)
