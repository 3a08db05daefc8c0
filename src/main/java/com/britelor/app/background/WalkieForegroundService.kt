/*
 * A foreground service whose only visible work is one ongoing, silent notification with a
 * changeable status line. onCreate creates the channel and enters the foreground. Each later start
 * command posts the notification again under the same ID with new text. Callers go through
 * startSafely, which passes the text as an extra, so one start call both launches the service if
 * needed and updates the text when it is already running.
 */
package com.britelor.app.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.britelor.app.MainActivity

class WalkieForegroundService : Service() {
    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // The channel has to exist before startForeground posts to it, so ensureChannel must run
        // first.
        startForeground(NOTIFICATION_ID, buildNotification("Walkie en segundo plano"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent arrives when the system restarts a sticky service, so the default text is
        // used then.
        val state = intent?.getStringExtra(EXTRA_STATE) ?: "Walkie en segundo plano"
        val manager = getSystemService(NotificationManager::class.java)
        // Reusing NOTIFICATION_ID replaces the current notification instead of adding another.
        manager?.notify(NOTIFICATION_ID, buildNotification(state))
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY
    }

    /**
     * Binding is not supported; the service is controlled only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creating a channel that already exists does not change its importance, so calling this on
     * every onCreate is harmless.
     */
    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "FidelyOS Walkie",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Mantiene Walkie estable en segundo plano"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        manager?.createNotificationChannel(channel)
    }

    private fun buildNotification(state: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent across rebuilds.
        val openIntent = PendingIntent.getActivity(
            this,
            1101,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("FidelyOS Walkie")
            .setContentText(state)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val TAG = "WalkieFgService"
        private const val NOTIFICATION_ID = 44101
        const val CHANNEL_ID = "fidelyos_walkie_service"
        const val EXTRA_STATE = "extra_state"

        /**
         * Starts the service or updates its text, and logs any exception from the start call
         * instead of passing it to the caller.
         */
        fun startSafely(context: Context, state: String) {
            val intent = Intent(context, WalkieForegroundService::class.java).apply {
                putExtra(EXTRA_STATE, state)
            }
            runCatching {
                ContextCompat.startForegroundService(context, intent)
            }.onFailure { error ->
                Log.e(TAG, "Unable to start foreground service", error)
            }
        }
    }
}
