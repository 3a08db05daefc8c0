package com.britelor.app.testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.britelor.app.MainActivity
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric's network lacks the validated internet capability and never answers the callbacks
 * that WorkManager registers for a "network connected" constraint; this reports a network with
 * that capability to them, as the system does when one comes up.
 */
fun announceNetwork() {
    val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    val network = manager.activeNetwork ?: return
    val capabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(manager).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(network, capabilities) }
}

/** The states of the unique work [name]. */
fun workStates(name: String) = WorkManager.getInstance(ApplicationProvider.getApplicationContext<Context>())
    .getWorkInfosForUniqueWork(name).get().map { it.state }

/**
 * Waits while the compose clock and the main looper (where the view model's callbacks land) run;
 * with a [tick], the looper's clock moves on by it between checks, so delays in the app run too.
 */
fun AndroidComposeTestRule<*, *>.waitRunning(tick: Duration = Duration.ZERO, condition: () -> Boolean) =
    waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(tick); condition() }

/** The whole texts of the nodes showing [part]. */
fun AndroidComposeTestRule<*, *>.textsWith(part: String) = onAllNodes(hasText(part, substring = true))
    .fetchSemanticsNodes().joinToString("\n") { it.config[SemanticsProperties.Text].joinToString() }

/**
 * Compose's test rule runs the composition's coroutines (rememberCoroutineScope, LaunchedEffect)
 * unconfined: after a Retrofit call or a Room query they go on in OkHttp's or Room's thread, and
 * Compose then touches the views from there (CalledFromWrongThreadException). On a device they go
 * on in the main thread. Here a coroutine resumed on another thread is queued on the test clock's
 * scheduler, as the rule's standard dispatcher does, and the main looper runs it at its next pass.
 * (TestDispatcher's constructor is internal to kotlinx-coroutines-test, hence the Suppress.)
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Suppress("INVISIBLE_REFERENCE")
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val queue = StandardTestDispatcher(scheduler)
    private val main = Handler(Looper.getMainLooper())
    override fun isDispatchNeeded(context: CoroutineContext) = !Looper.getMainLooper().isCurrentThread
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.dispatch(context, block)
        main.post { scheduler.runCurrent() }
    }
}

/** MainActivity under Compose's test rule, its composition's coroutines on the main thread. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createAndroidComposeRule<MainActivity>(MainThreadTestDispatcher())
