/*
 * Runs a polling loop inside a foreground service. onStartCommand posts the ongoing notification
 * and launches at most one loop coroutine on an IO scope, and onDestroy cancels that scope. Every
 * twelve seconds the loop refreshes and saves the stored session, syncs conversations and
 * messages, polls event counts with a cursor kept between passes, and sends queued messages. The
 * loop stops the service when no session is stored, or when the server answers 401 or 403, in
 * which case it also clears the stored session.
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
import androidx.core.app.NotificationCompat
import com.britelor.app.MainActivity
import com.britelor.app.api.ApiFactory
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.SessionStore
import com.britelor.app.data.local.BritelorDatabase
import com.britelor.app.security.MessageCipher
import com.britelor.app.security.SecureNotifier
import com.britelor.app.security.e2ee.E2eeIdentityStore
import com.britelor.app.security.e2ee.E2eeService
import com.britelor.app.session.SessionCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Foreground service that keeps Britelor's own connection alive without Google push.
 *
 * While active it keeps a persistent notification, refreshes the session, syncs
 * conversations and notification counts, raises local notifications for new activity,
 * and flushes queued outgoing messages.
 *
 * START_STICKY makes the system restart it if it is killed.
 */
class BritelorConnectionService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and the IO dispatcher
     * suits the network and database calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Kept so that repeated start commands can tell whether a loop is already running.
     */
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, because start() uses startForegroundService and the
        // system expects the service to go foreground soon after.
        startForeground(NOTIF_ID, buildNotification())
        // True when no loop exists or the previous one has returned or been cancelled, so only a
        // dead loop is replaced.
        if (loop?.isActive != true) {
            loop = scope.launch { runLoop() }
        }
        return START_STICKY
    }

    private suspend fun runLoop() {
        val ctx = applicationContext
        val sessions = SessionStore(ctx)
        val notifier = SecureNotifier(ctx)
        val repo = BritelorRepository(
            api = ApiFactory.create("https://messaging.example/api/v1/", sessions),
            dao = BritelorDatabase.getInstance(ctx).britelorDao(),
            messageCipher = MessageCipher(),
            e2eeService = E2eeService(E2eeIdentityStore(ctx)),
        )
        val coordinator = SessionCoordinator(sessions, repo)
        // Null until the first successful poll, which only sets a baseline and raises no
        // notification.
        var cursor: String? = null

        while (scope.isActive) {
            // Checked on every pass, so clearing the stored session elsewhere ends the service
            // within one interval.
            if (sessions.load() == null) {
                stopSelf()
                return
            }
            try {
                // A null result skips all work for this pass, and the loop just waits and tries
                // again.
                val session = coordinator.refreshStoredSession()
                if (session != null) {
                    val token = session.accessToken
                    coordinator.save(token, session.refreshToken, session.user, session.deviceId)

                    // Keep local envelopes fresh so nothing new is missed.
                    val convos = repo.syncConversations(token).items
                    // Each conversation is wrapped so one failure doesn't skip the rest. A failure
                    // in syncConversations itself goes to the outer catch and ends the pass early.
                    convos.forEach { runCatching { repo.syncMessages(token, it.id) } }

                    // Poll aggregate notifications (counts only), notify if new activity.
                    runCatching {
                        val notifications = repo.pollNotifications(token, cursor)
                        val newCount = notifications.events.sumOf { it.count }
                        // Example: the first pass has a null cursor and sums three events, so it
                        // only stores the cursor. The next pass sums two events, so it notifies
                        // for two and resyncs those conversations.
                        if (cursor != null && newCount > 0) {
                            notifier.notifyNewEvents(newCount)
                            notifications.events.forEach { event ->
                                runCatching { repo.syncMessages(token, event.conversationId) }
                            }
                        }
                        // The server's cursor from a poll that succeeded, so events that arrive while
                        // this pass syncs, or during a failed poll, are counted on the next one.
                        cursor = notifications.cursor
                    }

                    // Flush any queued outgoing messages.
                    val userId = session.user?.id
                    val deviceId = session.deviceId
                    if (userId != null && deviceId != null) {
                        // If sendMessage throws, removePendingMessage is not reached, so the
                        // message stays queued for the next pass.
                        repo.listPendingMessages().forEach { pending ->
                            runCatching {
                                repo.sendMessage(token, pending.conversationId, deviceId, userId, pending.payload, pending.id)
                                repo.removePendingMessage(pending.id)
                            }
                        }
                    }
                }
            } catch (error: Throwable) {
                // A non-HTTP error gives a null code, which isn't in the list, so it falls through
                // to the delay and the pass is retried.
                if ((error as? HttpException)?.code() in listOf(401, 403)) {
                    runCatching { sessions.clear() }
                    stopSelf()
                    return
                }
            }
            delay(POLL_MS)
        }
    }

    private fun buildNotification(): Notification {
        ensureChannel()
        val open = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for pending
        // intents on recent Android versions.
        val pending = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Britelor")
            .setContentText("Conexión segura activa")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setContentIntent(pending)
            .build()
    }

    private fun ensureChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returning early keeps this idempotent across the repeated buildNotification calls.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID, "Conexión Britelor",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Mantiene la entrega de mensajes en segundo plano (sin Google)"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        loop?.cancel()
        // Cancelling the scope's root job makes scope.isActive false and cancels any remaining
        // children.
        scope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val POLL_MS = 12_000L
        private const val NOTIF_ID = 4242
        private const val CHANNEL_ID = "britelor_connection"

        /**
         * Other code calls this to begin the connection, which obliges the service to reach
         * startForeground in onStartCommand.
         */
        fun start(context: Context) {
            val intent = Intent(context, BritelorConnectionService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BritelorConnectionService::class.java))
        }
    }
}
