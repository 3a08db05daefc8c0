/*
 * Drives the app's background loop by moving the main looper clock on in 3-second passes. One test
 * has a second signed-in model, bob, send alice a voice note, and checks that her screen plays it
 * once, clears the pending auto-play payload and posts both notifications. The other queues five
 * remote commands for alice's device and polls the admin endpoint until all are acked. It then
 * checks their notes, a new access token and an uploaded diagnostic.
 */
package com.britelor.app.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.await
import com.britelor.app.testing.awaitMain
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.recordPlayedFiles
import com.britelor.app.testing.signedInViewModel
import com.britelor.app.viewmodel.AppViewModel
import com.google.gson.JsonParser
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationLoopTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * A getter, so each read asks the activity's ViewModelProvider, which hands back the same
     * AppViewModel the logged-in screen uses.
     */
    private val aliceModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /** The loop waits 3 s between passes: move the main clock on by one pass and let the screen follow. */
    private fun nextPass(): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.waitForIdle()
        // idleFor only moves the looper clock, so this short real pause gives work on other
        // threads time to finish before the next check.
        Thread.sleep(100)
        // Always true, so it can lead an && condition and make each poll of awaitMain cost exactly
        // one pass.
        return true
    }

    @Test
    fun bobsVoiceNoteIsNotifiedAndAutoPlayedOnce() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val played = recordPlayedFiles()
        val bob = signedInViewModel("bob")
        compose.logInAndUnlock()
        bob.updateMemberUserId("alice")
        bob.await { createConversation() }
        bob.await { sendPttAudio(NOTE) }

        // Polls for up to 20 s, one pass per poll, until the first playback is recorded.
        awaitMain(20_000) { nextPass() && played.isNotEmpty() }
        // Three more passes (9 s of looper clock) give the loop room to play the note again, and
        // the next assertion shows it did not.
        repeat(3) { nextPass() }
        compose.waitForIdle()
        // Compared as lists because ByteArray equality is by reference.
        assertEquals(listOf(NOTE.toList()), played.map { it.toList() })
        assertNull(aliceModel.uiState.value.pendingAutoPlayPttPayload)
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TEXT) }
        // The texts list is the failure message, so a mismatch shows every notification text that
        // was posted.
        assertTrue(texts.toString(), "Nueva actividad segura (1)" in texts && "Mensaje de voz recibido" in texts)
    }

    @Test
    fun remoteOpsCommandsAreRunAndAcked() {
        compose.logInAndUnlock()
        val before = aliceModel.uiState.value
        val actions = listOf("sync_now", "vpn_reconnect", "vpn_disconnect", "refresh_session", "post_diag")
        actions.forEach { backend.stub.queueClientOp(before.deviceId!!, it) }

        // The commands are fetched at most every 8 s.
        awaitMain(20_000) { nextPass() && clientOps().all { it.get("status").asString == "acked" } }
        // Notes come back in queue order. The first four must match exactly, while for post_diag
        // only the prefix is checked, leaving whatever follows vpnStatus= free.
        val notes = clientOps().map { it.get("note").asString }
        assertEquals(
            listOf(
                "sync_now attempted", "vpn_reconnect attempted connected=false",
                "vpn_disconnect attempted connected=false", "refresh_session attempted",
            ),
            notes.take(4),
        )
        assertTrue(notes[4], notes[4].startsWith("post_diag attempted vpnConnected=false vpnStatus="))
        assertNotEquals(before.accessToken, aliceModel.uiState.value.accessToken)
        assertTrue(backend.stub.diagnostics().any { it.body.toString().contains("remote_post_diag") })
    }

    /**
     * Plain HTTP GET against the backend's admin endpoint, parsed into the objects of its items
     * array; use closes the response.
     */
    private fun clientOps() = OkHttpClient().newCall(Request.Builder().url(backend.stub.baseUrl + "admin/client-ops").build())
        .execute().use { response ->
            JsonParser.parseString(response.body!!.string()).asJsonObject.getAsJsonArray("items").map { it.asJsonObject }
        }

    private companion object {
        /**
         * 1536 bytes where byte i is i*5 cut to 8 bits, e.g. index 60 gives 300, stored as 44.
         */
        val NOTE = ByteArray(1536) { (it * 5).toByte() }
    }
}
