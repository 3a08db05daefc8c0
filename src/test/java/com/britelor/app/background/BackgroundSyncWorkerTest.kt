/*
 * Runs one BackgroundSyncWorker request against a backend URL with nothing listening and checks
 * that the pass fails softly. The connect error is recorded in BackgroundSyncStatusStore, no
 * success time is set, the stored session survives, and the work goes back to ENQUEUED for a
 * retry.
 */
package com.britelor.app.background

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.britelor.app.data.local.BackgroundSyncStatusStore
import com.britelor.app.data.local.SessionStore
import com.britelor.app.data.local.StoredSession
import com.britelor.app.testing.awaitMain
import com.britelor.app.testing.resetProcessSingletons
import com.britelor.stubs.keystore.AndroidKeyStoreStandIn
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        resetProcessSingletons()
        // WorkManager keeps its instance in a static that outlives each test's Application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
    }

    @After
    fun tearDown() {
        // Clears the backend override so later tests in the same JVM use the default URL again.
        System.clearProperty("britelor.backendUrl")
    }

    @Test
    fun passWithTheBackendDownRecordsTheErrorKeepsTheSessionAndRetries() {
        // Binds an ephemeral loopback port and closes it at once, so the test gets a port number
        // with no listener behind it.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("britelor.backendUrl", "http://127.0.0.1:$closedPort/api/v1/")
        val sessions = SessionStore(app)
        sessions.save(StoredSession("access", "refresh", null, null))
        val request = OneTimeWorkRequestBuilder<BackgroundSyncWorker>().build()
        val work = WorkManager.getInstance(app)
        work.enqueue(request)

        // A retried pass goes back to ENQUEUED with its attempt counted.
        var info = work.getWorkInfoById(request.id).get()!!
        // Polls for up to 20 s until the work finishes or comes back ENQUEUED after at least one
        // run. The assertion below then fails on any finished state, success included.
        awaitMain(20_000) {
            info = work.getWorkInfoById(request.id).get()!!
            info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)
        }
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        val status = BackgroundSyncStatusStore(app).load()
        // The assertion message is the recorded error itself, so a failure shows what the worker
        // actually wrote.
        assertTrue(status.lastError, status.lastError!!.startsWith("Failed to connect to /127.0.0.1:$closedPort"))
        assertNull(status.lastSuccessAtMs)
        // A backend that can't be reached does not drop the session.
        assertNotNull(sessions.load())
    }
}
