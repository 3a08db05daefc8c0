package com.britelor.app.testing

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.BritelorDatabase
import com.britelor.stubs.backend.BackendStub
import com.britelor.stubs.backend.StubUser
import com.britelor.stubs.keystore.AndroidKeyStoreStandIn
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the backend stand-in in this process and points the app at it through its one setting
 * (the britelor.backendUrl property); the keystore stand-in is installed as the host's device part.
 */
class BackendRule(private vararg val users: String = arrayOf("alice:alice-pw", "bob:bob-pw")) : ExternalResource() {
    lateinit var stub: BackendStub

    override fun before() {
        repostDroppedComposeDispatch()
        AndroidKeyStoreStandIn.install()
        resetProcessSingletons()
        // WorkManager keeps its instance in a static that outlives each test's Application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(ApplicationProvider.getApplicationContext(), Configuration.Builder().build()))
        stub = BackendStub(users.map { it.split(":").let { (name, password) -> StubUser(name, password) } })
        stub.start()
        System.setProperty("britelor.backendUrl", stub.baseUrl)
    }

    override fun after() {
        System.clearProperty("britelor.backendUrl")
        stub.shutdown()
        resetProcessSingletons()
    }
}

/**
 * Robolectric gives each test fresh app data but keeps loaded classes, so the process-wide
 * database, the refresh throttle and FileProvider's roots (paths in the previous test's app data)
 * of the previous test are dropped.
 */
fun resetProcessSingletons() {
    BritelorDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { field ->
        (field.get(null) as? BritelorDatabase)?.close()
        field.set(null, null)
    }
    listOf("nextRefreshAllowedAtMs", "lastRefreshAtMs").forEach { name ->
        BritelorRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.setLong(null, 0L)
    }
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * Robolectric empties the main looper between tests. If that drops the message that Compose's
 * AndroidUiDispatcher had posted, its "scheduled" flags stay set and it never dispatches again in
 * this sandbox: snapshot writes are no longer applied and every later test fails with "Compose did
 * not get idle". The dropped dispatch is posted again.
 */
private fun repostDroppedComposeDispatch() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
    val callback = field("dispatchCallback")
    if (field("scheduledTrampolineDispatch") == true) Handler(Looper.getMainLooper()).post(callback as Runnable)
    if (field("scheduledFrameDispatch") == true) dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
}

/** A second user's device in the same process: its SharedPreferences names get a prefix. */
class DeviceContext(base: Context, private val prefix: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences(prefix + name, mode)
}

/** Runs the main looper until [condition] holds, letting network callbacks land meanwhile. */
fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs} ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
