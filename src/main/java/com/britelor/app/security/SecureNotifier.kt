/*
 * Builds and posts the app's two content-free notifications: one for new events, with a count, and
 * one for a received voice message. Both public calls go through show. It checks the runtime
 * permission and the app-level switch, makes sure the channel exists, then posts under a fixed id.
 * A later call of the same kind therefore replaces the earlier notification instead of stacking a
 * second one.
 */
package com.britelor.app.security

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.britelor.app.MainActivity

/**
 * Local notifications that say only that something arrived: no names, no text, no conversation.
 * Tapping one opens MainActivity. Without permission, or on any failure, nothing is shown and
 * nothing is thrown.
 */
class SecureNotifier(context: Context) {
    /**
     * The application context is kept instead of the caller's, so a notifier held longer than an
     * Activity does not keep that Activity alive.
     */
    private val appContext = context.applicationContext

    fun notifyNewEvents(count: Int) {
        // Zero or negative counts post nothing. A count of 3 posts "Nueva actividad segura (3)"
        // with 3 as the badge number.
        if (count <= 0) return
        show(NEW_EVENTS_ID, "Nueva actividad segura ($count)", count)
    }

    fun notifyIncomingPtt() {
        show(PTT_ID, "Mensaje de voz recibido", 0)
    }

    private fun show(id: Int, text: String, number: Int) {
        runCatching {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions skip
            // this check and rely on areNotificationsEnabled below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // runCatching is inline, so this return leaves show itself and nothing is posted.
                return
            }
            val manager = NotificationManagerCompat.from(appContext)
            if (!manager.areNotificationsEnabled()) return
            ensureChannel()
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Britelor")
                .setContentText(text)
                .setNumber(number)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(openApp(id))
                .build()
            manager.notify(id, notification)
        }
    }

    /**
     * The notification id is also the request code, so each kind of notification has its own
     * PendingIntent. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a
     * new one.
     */
    private fun openApp(requestCode: Int): PendingIntent {
        val intent = Intent(appContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            appContext,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun ensureChannel() {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel keeps the settings the user gave it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Actividad segura",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Avisos sin contenido de mensajes nuevos"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "britelor_secure_events"
        const val NEW_EVENTS_ID = 4301
        const val PTT_ID = 4302
    }
}
