/*
 * Callback that starts an immediate background sync, then has the caller refresh the sync status
 * it displays.
 */
package com.britelor.app.ui

import android.content.Context

import com.britelor.app.background.BackgroundSyncScheduler

internal class RunBackgroundSyncAction(
    private val context: Context,
    private val onRefreshBackgroundSyncStatus: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Using the application context keeps the scheduler from holding onto a shorter-lived
        // context.
        BackgroundSyncScheduler.runNow(context.applicationContext)
        onRefreshBackgroundSyncStatus()
    }
}
