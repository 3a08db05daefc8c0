/*
 * Records when background sync last ran, last succeeded, and what error it last reported. It
 * stores these in its own preferences file. Each mark call updates the run time as well, so
 * lastRunAtMs always follows the most recent call.
 */
package com.britelor.app.data.local

import android.content.Context

class BackgroundSyncStatusStore(context: Context) {
    private val prefs = context.getSharedPreferences("fidelyos_bg_sync", Context.MODE_PRIVATE)

    fun load(): BackgroundSyncStatus {
        return BackgroundSyncStatus(
            lastRunAtMs = prefs.getLong("last_run_at", -1L).takeIf { it > 0 },
            lastSuccessAtMs = prefs.getLong("last_success_at", -1L).takeIf { it > 0 },
            lastError = prefs.getString("last_error", null),
        )
    }

    fun markRun(nowMs: Long) {
        prefs.edit()
            .putLong("last_run_at", nowMs)
            .apply()
    }

    /**
     * A success clears the stored error, so the status never shows a fixed error next to a newer
     * success.
     */
    fun markSuccess(nowMs: Long) {
        prefs.edit()
            .putLong("last_run_at", nowMs)
            .putLong("last_success_at", nowMs)
            .remove("last_error")
            .apply()
    }

    /**
     * The success time is kept, and the message is cut to 180 characters, so a 500-character error
     * is stored as its first 180.
     */
    fun markError(nowMs: Long, error: String) {
        prefs.edit()
            .putLong("last_run_at", nowMs)
            .putString("last_error", error.take(180))
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
