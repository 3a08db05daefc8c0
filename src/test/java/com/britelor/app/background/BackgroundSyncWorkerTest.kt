package com.britelor.app.background

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.britelor.app.api.ApiFactory
import com.britelor.app.data.local.BackgroundSyncStatusStore
import com.britelor.app.data.local.SessionStore
import com.britelor.app.data.local.StoredSession
import com.britelor.app.model.LoginRequest
import com.britelor.stubs.backend.BackendStub
import com.britelor.stubs.backend.StubUser
import com.britelor.stubs.keystore.AndroidKeyStoreStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stub = BackendStub(listOf(StubUser("ana", "pw-a")))
    private val sessions = SessionStore(app)
    private val status = BackgroundSyncStatusStore(app)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // WorkManager keeps its instance in a static that outlives each test's Application: give
        // this test's Application its own, as on a device each process has one.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        stub.start()
    }

    @After
    fun tearDown() {
        System.clearProperty("britelor.backendUrl")
        stub.shutdown()
    }

    /** Enqueues one pass with WorkManager and waits until it has run once. */
    private fun runOnePass(): WorkInfo {
        val request = OneTimeWorkRequestBuilder<BackgroundSyncWorker>().build()
        val work = WorkManager.getInstance(app)
        work.enqueue(request)
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = work.getWorkInfoById(request.id).get() ?: continue
            // A retried pass goes back to ENQUEUED with its attempt counted.
            val ran = info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)
            if (ran) return info
            Thread.sleep(50)
        }
        throw AssertionError("the pass did not run")
    }

    @Test
    fun passAgainstTheBackendRecordsSuccess() {
        System.setProperty("britelor.backendUrl", stub.baseUrl)
        val login = runBlocking { ApiFactory.create(stub.baseUrl, sessions).login(LoginRequest("ana", "pw-a")) }
        sessions.save(StoredSession(login.accessToken, login.refreshToken, login.user, "device-1"))

        val info = runOnePass()

        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertNotNull(status.load().lastSuccessAtMs)
        assertNull(status.load().lastError)
        // The stored session was refreshed (refresh tokens rotate).
        assertNotEquals(login.refreshToken, sessions.load()!!.refreshToken)
    }

    @Test
    fun passWithTheBackendDownRecordsAnErrorAndRetries() {
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("britelor.backendUrl", "http://127.0.0.1:$closedPort/api/v1/")
        sessions.save(StoredSession("access", "refresh-${UUID.randomUUID()}", null, null))

        val info = runOnePass()

        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertNotNull(status.load().lastError)
        assertNull(status.load().lastSuccessAtMs)
        // A backend that can't be reached does not drop the session.
        assertNotNull(sessions.load())
    }
}
