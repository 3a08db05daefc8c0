/*
 * Saves a StoredRuntimeState to one private preferences file and reads it back. Missing keys
 * produce defaults: null IDs and report, empty draft and invite code, diagnostics off, gain 2.5
 * and alert sound on. save writes every field in a single asynchronous apply, so a later load gets
 * all the new values together.
 */
package com.britelor.app.data.local

import android.content.Context

class AppRuntimeStore(context: Context) {
    private val prefs = context.getSharedPreferences("fidelyos_runtime", Context.MODE_PRIVATE)

    fun load(): StoredRuntimeState {
        return StoredRuntimeState(
            selectedConversationId = prefs.getString(KEY_SELECTED_CONVERSATION_ID, null),
            walkieTargetConversationId = prefs.getString(KEY_WALKIE_TARGET_CONVERSATION_ID, null),
            draftMessage = prefs.getString(KEY_DRAFT_MESSAGE, "") ?: "",
            inviteCode = prefs.getString(KEY_INVITE_CODE, "") ?: "",
            labReport = prefs.getString(KEY_LAB_REPORT, null),
            labBackgroundDiagnosticsEnabled = prefs.getBoolean(KEY_LAB_BACKGROUND_DIAGNOSTICS_ENABLED, false),
            walkiePlaybackGain = prefs.getFloat(KEY_WALKIE_PLAYBACK_GAIN, 2.5f),
            walkieAlertSoundEnabled = prefs.getBoolean(KEY_WALKIE_ALERT_SOUND_ENABLED, true),
        )
    }

    fun save(state: StoredRuntimeState) {
        prefs.edit()
            .putString(KEY_SELECTED_CONVERSATION_ID, state.selectedConversationId)
            .putString(KEY_WALKIE_TARGET_CONVERSATION_ID, state.walkieTargetConversationId)
            .putString(KEY_DRAFT_MESSAGE, state.draftMessage)
            .putString(KEY_INVITE_CODE, state.inviteCode)
            .putString(KEY_LAB_REPORT, state.labReport)
            .putBoolean(KEY_LAB_BACKGROUND_DIAGNOSTICS_ENABLED, state.labBackgroundDiagnosticsEnabled)
            .putFloat(KEY_WALKIE_PLAYBACK_GAIN, state.walkiePlaybackGain)
            .putBoolean(KEY_WALKIE_ALERT_SOUND_ENABLED, state.walkieAlertSoundEnabled)
            .apply()
    }

    /**
     * Removes every key in this file, so the next load returns only defaults.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_SELECTED_CONVERSATION_ID = "selected_conversation_id"
        private const val KEY_WALKIE_TARGET_CONVERSATION_ID = "walkie_target_conversation_id"
        private const val KEY_DRAFT_MESSAGE = "draft_message"
        private const val KEY_INVITE_CODE = "invite_code"
        private const val KEY_LAB_REPORT = "lab_report"
        private const val KEY_LAB_BACKGROUND_DIAGNOSTICS_ENABLED = "lab_background_diagnostics_enabled"
        private const val KEY_WALKIE_PLAYBACK_GAIN = "walkie_playback_gain"
        private const val KEY_WALKIE_ALERT_SOUND_ENABLED = "walkie_alert_sound_enabled"
    }
}
