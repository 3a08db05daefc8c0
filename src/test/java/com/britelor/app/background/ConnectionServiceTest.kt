/*
 * Drives the app's background connection parts under Robolectric against the BackendRule server.
 * Launching MainActivity with a stored session, and a boot broadcast with no activity, must each
 * enqueue both sync works and start BritelorConnectionService; its passes then refresh the
 * session, sync, flush the pending queue and notify new activity. A third test checks the walkie
 * foreground notification. Robolectric only records service starts, so runStarted creates and
 * starts the service from the recorded intent, and tearDown destroys every service built that way.
 */
package com.britelor.app.background

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import com.britelor.app.MainActivity
import com.britelor.app.api.ApiFactory
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.BritelorDatabase
import com.britelor.app.data.local.SessionStore
import com.britelor.app.data.local.StoredSession
import com.britelor.app.security.MessageCipher
import com.britelor.app.security.e2ee.E2eeIdentityStore
import com.britelor.app.security.e2ee.E2eeService
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.RemoteUser
import com.britelor.app.testing.awaitMain
import com.britelor.app.testing.workStates
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {
    @get:Rule val backend = BackendRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sessions = SessionStore(app)
    private val services = mutableListOf<ServiceController<out Service>>()
    /**
     * The expected workStates result: one work under the unique name, waiting to run.
     */
    private val queued = listOf(WorkInfo.State.ENQUEUED)

    /** This phone's repository over its own store and keys, as the background parts build it. */
    private val repo by lazy {
        BritelorRepository(
            ApiFactory.create("https://backend.example/api/v1/", sessions), BritelorDatabase.getInstance(app).britelorDao(),
            MessageCipher(), E2eeService(E2eeIdentityStore(app)),
        )
    }

    @After
    fun tearDown() = services.forEach { it.destroy() }

    /**
     * Logs in as alice, registers this device and uploads its E2EE public key before saving, so
     * the background parts find a complete session. Returns the session so a later token refresh
     * can be detected.
     */
    private fun signInThisPhone() = runBlocking {
        val login = repo.login("alice", "alice-pw")
        val device = repo.registerDevice(login.accessToken)
        repo.ensureE2eePublicKeyUploaded(login.accessToken, device.id)
        StoredSession(login.accessToken, login.refreshToken, login.user, device.id).also(sessions::save)
    }

    /**
     * nextStartedService removes each intent it returns and gives null once the queue is empty,
     * which ends the sequence; a later call therefore sees only the starts made since.
     */
    private fun startedIntents() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Runs the service [type] for the start request the app made, as the system would. */
    private fun <T : Service> runStarted(type: Class<T>) = Robolectric.buildService(type, startedIntents().last { it.component?.className == type.name })
        .create().startCommand(0, 1).also { services += it }

    /**
     * The text of the last notification the service passed to startForeground, or null when there
     * was none.
     */
    private fun ServiceController<*>.foregroundText() = shadowOf(get()).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TEXT)

    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TEXT) }

    @Test
    fun theAppStartedWithAStoredSessionSchedulesSyncAndStartsTheConnectionService() {
        signInThisPhone()
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitMain { startedIntents().any { it.component?.className == BritelorConnectionService::class.java.name } }
            assertEquals(queued, workStates("fidelyos_periodic_sync"))
            assertEquals(queued, workStates("fidelyos_immediate_sync"))
        }
    }

    @Test
    fun afterBootTheConnectionServiceRefreshesSyncsFlushesAndNotifies() {
        // Granted up front so the runtime notification permission does not block the service's
        // activity notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val bob = RemoteUser("bob")
        val stored = signInThisPhone()
        val conversation = runBlocking { bob.repo.createConversation(bob.token, "alice") }
        runBlocking { repo.enqueuePendingMessage(conversation.id, "desde la cola") }

        // The phone boots with no activity: the declared receiver schedules the sync and starts the service.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Runs the queued broadcast, so the boot receiver schedules the work and requests the
        // service start before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(queued, workStates("fidelyos_periodic_sync"))
        assertEquals(queued, workStates("fidelyos_immediate_sync"))
        assertEquals("Conexión segura activa", runStarted(BritelorConnectionService::class.java).foregroundText())

        // First pass: session refreshed, conversations synced, the queue flushed to bob.
        awaitMain(15_000) { runBlocking { repo.listPendingMessages().isEmpty() && repo.getCachedConversations().isNotEmpty() } }
        // A new refresh token shows the pass refreshed the session rather than reusing the stored
        // one.
        assertNotEquals(stored.refreshToken, sessions.load()!!.refreshToken)
        // single() also fails if the flush delivered the queued message more than once.
        assertEquals("desde la cola", runBlocking { bob.repo.syncMessages(bob.token, conversation.id) }.single().ciphertext)
        // The next pass, 12 s on, notifies bob's reply and keeps it decrypted.
        runBlocking { bob.repo.sendMessage(bob.token, conversation.id, bob.deviceId, bob.id, "respuesta") }
        // The 30 s wait leaves room for the service's next pass after bob's reply.
        awaitMain(30_000) { "Nueva actividad segura (1)" in notificationTexts() }
        awaitMain { runBlocking { repo.getCachedMessages(conversation.id) }.any { it.ciphertext == "respuesta" } }
    }

    @Test
    fun theWalkieForegroundServiceShowsTheWalkieState() {
        WalkieForegroundService.startSafely(app, "Escuchando General")
        val service = runStarted(WalkieForegroundService::class.java)

        assertEquals("Walkie en segundo plano", service.foregroundText())
        // The state text passed to startSafely appears in exactly one posted notification.
        assertEquals(listOf("Escuchando General"), notificationTexts())
    }
}
