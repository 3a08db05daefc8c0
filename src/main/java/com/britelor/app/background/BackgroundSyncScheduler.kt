/*
 * Schedules the background sync worker with WorkManager in two ways: a repeating job and a single
 * run on request. Both requests need a connected network, so WorkManager holds them until one is
 * available. Each request uses its own unique work name, so repeated calls replace or update one
 * entry rather than adding duplicates.
 */
package com.britelor.app.background

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BackgroundSyncScheduler {
    /**
     * Unique names tie each kind of request to a single WorkManager entry, and the two names must
     * differ so a one-off run never replaces the periodic schedule.
     */
    private const val PERIODIC_WORK_NAME = "fidelyos_periodic_sync"
    private const val IMMEDIATE_WORK_NAME = "fidelyos_immediate_sync"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is WorkManager's minimum periodic interval, so a smaller value here
        // would not make the job run more often.
        val request = PeriodicWorkRequestBuilder<BackgroundSyncWorker>(
            15,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // UPDATE keeps an already enqueued periodic job and applies this request's settings to it,
        // so calling schedule on every boot does not add a second job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun runNow(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<BackgroundSyncWorker>()
            .setConstraints(constraints)
            .build()

        // REPLACE cancels any pending immediate run with the same name and enqueues this one, so
        // at most one immediate run is waiting.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
