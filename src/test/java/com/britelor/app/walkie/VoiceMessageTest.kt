/*
 * Records a voice note on the walkie screen and checks that the other member receives it as a
 * PTTv2 message carrying exactly the recorded bytes, and that the chat plays the same bytes back.
 * The RecordingMediaRecorder shadow, installed through @Config, writes NOTE into the recorder's
 * output file when recording stops, so the app has known audio to send. recordPlayedFiles captures
 * what playback reads. Bob is a RemoteUser who reads the backend through his own repository, so
 * delivery is checked on the receiving side rather than in the sender's state.
 */
package com.britelor.app.walkie

import android.Manifest
import android.media.MediaRecorder
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.RemoteUser
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.awaitMain
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.recordPlayedFiles
import com.britelor.app.testing.waitForText
import com.britelor.app.ui.decodePttPayload
import com.britelor.app.viewmodel.AppViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VoiceMessageTest.RecordingMediaRecorder::class])
class VoiceMessageTest {
    /**
     * Order 0 wraps the compose rule, so the backend is running before the app starts.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    /** The device part: the host's MediaRecorder writes no file; this one leaves [NOTE] in it. */
    @Implements(MediaRecorder::class)
    class RecordingMediaRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            // Robolectric's own stop runs first so the shadow's state tracking still happens; the
            // bytes then go to the path the app passed as its output file.
            super.stop()
            File(outputPath).writeBytes(NOTE)
        }
    }

    @Test
    fun recordedNoteIsSentAsPttV2AndPlaysFromTheChat() {
        val bob = RemoteUser("bob")
        val played = recordPlayedFiles()
        // Granted on the application before login, so the record button finds the permission
        // already held.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.logInAndUnlock()
        compose.onNodeWithTag("home_list").performScrollToNode(hasText("ID del miembro"))
        compose.onNodeWithText("ID del miembro").performTextInput("bob")
        compose.onNodeWithTag("home_list").performScrollToNode(hasText("Crear conversacion"))
        compose.onNodeWithText("Crear conversacion").performClick()
        // A conversation with bob must exist before a voice note can be sent; this waits until the
        // view model lists it.
        awaitMain { ViewModelProvider(compose.activity)[AppViewModel::class.java].uiState.value.conversations.isNotEmpty() }

        compose.onNodeWithTag("home_list").performScrollToNode(hasText("Walkie"))
        compose.onNodeWithText("Walkie").performClick()
        // Clicked through the semantics action rather than a touch, so a node covered on screen
        // still receives the click.
        compose.onNodeWithText("Grabar nota de voz").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Detener y enviar nota").performSemanticsAction(SemanticsActions.OnClick)

        // Bob's device gets the PTTv2 payload and decodes the recorded audio from it.
        val conversationId = runBlocking { bob.repo.syncConversations(bob.token).items.single().id }
        val received = { runBlocking { bob.repo.syncMessages(bob.token, conversationId) } }
        // Polls for up to 15 seconds, since the note travels through upload and the backend.
        awaitMain(15_000) { received().isNotEmpty() }
        val note = received().single()
        assertTrue(note.ciphertext.startsWith("PTTv2:"))
        // The !! fails the test if the payload cannot be decoded; the decoded bytes must equal
        // NOTE exactly.
        assertArrayEquals(NOTE, decodePttPayload(note.ciphertext)!!.bytes)

        compose.onNodeWithContentDescription("Volver a inicio").performScrollTo().performClick()
        compose.onNodeWithTag("home_list").performScrollToNode(hasText("Chats"))
        compose.onNodeWithText("Chats").performClick()
        compose.waitForText("Nota de voz")
        compose.onNodeWithContentDescription("Reproducir nota de voz").performClick()
        compose.waitForIdle()
        // Exactly one file must have been played, equal to NOTE; arrays are compared as lists
        // because ByteArray equality is by reference.
        assertEquals(listOf(NOTE.toList()), played.map { it.toList() })
    }

    private companion object {
        /**
         * 2048 bytes where byte i is i*7 cut to 8 bits; for example, index 40 gives 280, which
         * wraps to 24. Any truncated or shifted copy therefore fails the comparison.
         */
        val NOTE = ByteArray(2048) { (it * 7).toByte() }
    }
}
