/*
 * Tests the PIN lock timeout and the double-back exit. awayFor stops the activity, moves the
 * device clock on and resumes it, so each call is one stay in the background. With the timeout set
 * to 1 min, 50 s away must leave the app unlocked and 61 s must lock it. After unlocking, one back
 * press only shows a hint and a second moves the task to the back.
 */
package com.britelor.app.ui

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.britelor.app.data.local.AppPinStore
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.waitForText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The screens' classes are instrumented so that their wall clock is the device clock the test moves.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["com.britelor.app.ui"])
class PinTimeoutTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * onAllNodes is used so a missing lock screen gives false instead of failing the lookup.
     */
    private fun locked() = compose.onAllNodes(hasText("FidelyOS bloqueado")).fetchSemanticsNodes().isNotEmpty()

    /** The app goes to the background for [seconds] of the device clock and comes back. */
    private fun awayFor(seconds: Long) {
        // CREATED stops the activity, as when the app goes to the background.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    @Test
    fun pinLocksAgainAfterTheChosenTimeoutAndBackTwiceLeaves() {
        compose.logInAndUnlock()
        compose.onNodeWithTag("home_list").performScrollToNode(hasText("1 min"))
        compose.onNodeWithText("1 min").performClick()
        // Read back from the store, so the click is known to have saved the timeout.
        assertEquals(1, AppPinStore(compose.activity).getLockTimeoutMinutes())

        awayFor(50)
        assertFalse(locked())
        // 61 s is past the 60 s timeout.
        awayFor(61)
        compose.waitForText("FidelyOS bloqueado")
        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Desbloquear").performClick()
        compose.waitUntil { !locked() }

        val back = compose.activity.onBackPressedDispatcher
        back.onBackPressed()
        compose.waitForText("Presiona atras otra vez para salir")
        assertFalse(shadowOf(compose.activity).isTaskMovedToBack)
        back.onBackPressed()
        assertTrue(shadowOf(compose.activity).isTaskMovedToBack)
    }
}
