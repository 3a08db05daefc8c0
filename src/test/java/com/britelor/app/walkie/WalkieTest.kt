/*
 * Three Robolectric tests of the walkie. The first sends a live push-to-talk from alice's screen
 * and checks it is heard on bob's view model. The second checks the refusal messages
 * startWalkieTransmission gives as preconditions are filled in one by one. The third drives
 * channel management and playback settings from the walkie screen and checks what AppRuntimeStore
 * saved. Audio input and output run through Robolectric shadows: AudioRecord reads a fixed sample,
 * and every AudioTrack write is copied into a list so the test can check what bob's device played.
 * walkieServiceStates drains the started-service queue on each call, so .last() is the state of
 * the most recent foreground service start since the previous call.
 */
package com.britelor.app.walkie

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.britelor.app.background.WalkieForegroundService
import com.britelor.app.data.local.AppRuntimeStore
import com.britelor.app.model.AppUiState
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.DeviceContext
import com.britelor.app.testing.RemoteUser
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.awaitMain
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.signedInViewModel
import com.britelor.app.testing.waitForText
import com.britelor.app.viewmodel.AppViewModel
import com.britelor.app.viewmodel.AppViewModelFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WalkieTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * A getter rather than a stored value, because the activity exists only once the compose rule
     * has launched it, after the test instance is built.
     */
    private val app: Application get() = compose.activity.application
    /**
     * Looked up on each use; ViewModelProvider returns the same instance for the same activity.
     */
    private val aliceModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /** Clicks the node with [text] (through its click action: the snackbar may cover the spot). */
    private fun tap(node: SemanticsNodeInteraction) = node.performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Matches a single node with exactly that text; the call fails if no node or more than one
     * node matches.
     */
    private fun tap(text: String) = tap(compose.onNodeWithText(text))

    /** The states the walkie foreground service was started with since the last call. */
    private fun walkieServiceStates() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == WalkieForegroundService::class.java.name }
        .map { it.getStringExtra(WalkieForegroundService.EXTRA_STATE) }.toList()

    @Test
    fun pushToTalkFromAlicesScreenIsDecryptedAndPlayedOnBobsDevice() {
        // The microphone hears a steady sample of 1000; bob plays it at his gain of 2.5.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Fills the requested range with 16-bit samples, low byte first: 0xE8 + 0x03 * 256 =
            // 232 + 768 = 1000.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                for (i in offsetInBytes until offsetInBytes + sizeInBytes step 2) { audioData[i] = 0xE8.toByte(); audioData[i + 1] = 0x03 }
                // Reports every requested byte as read, so each read is a full buffer.
                return sizeInBytes
            }
        })
        val played = mutableListOf<ByteArray>()
        // Each buffer is copied so later writes to the same array cannot change what was captured;
        // the list is locked because writes may arrive off the test thread, and the read at the
        // end takes the same lock.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played += data.copyOf() } }
        // Bob is a second signed-in view model in the same process, so his received chunks and
        // errors can be read from his state.
        val bob = signedInViewModel("bob")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

        compose.logInAndUnlock()
        compose.onNodeWithText("Walkie").performClick()
        compose.waitForText("Estado: Conectado")
        compose.waitForText("Unido | Suscrito")
        // Once connected and subscribed, the foreground service has been started in the listening
        // state for General.
        assertEquals("Escuchando General", walkieServiceStates().last())

        // A press before the channel's member keys are in only fetches them: wait for the keys.
        val keysChannel = AppViewModel::class.java.getDeclaredField("walkieMemberKeysChannelId").apply { isAccessible = true }
        // Read by reflection because the field is private; if it is renamed, getDeclaredField
        // throws NoSuchFieldException.
        awaitMain { keysChannel.get(aliceModel) == aliceModel.uiState.value.selectedWalkieChannelId }
        val button = compose.onNodeWithContentDescription("Pulsar para hablar").performScrollTo()
        // Only the press is sent here; the button stays held until the release further down, so
        // alice keeps transmitting while bob tries to talk.
        button.performTouchInput { down(center) }
        compose.waitForText("Transmitiendo...")
        assertEquals("Transmitiendo en General", walkieServiceStates().last())
        // Bob must have received at least 4 chunks before he tries to talk, so the channel is
        // proven busy.
        awaitMain { bob.uiState.value.walkieLastRxChunks >= 4 }
        // The channel has one speaker: bob's own start is refused by the relay.
        assertNotNull(bob.startWalkieTransmission())
        awaitMain { bob.uiState.value.walkieLastError?.startsWith("Canal ocupado por ") == true }
        // Bob ends his attempt before alice releases, so only alice's frames are checked below.
        bob.endWalkieTransmission()
        button.performTouchInput { up() }
        compose.waitForText("Mantener para hablar")

        // Copied under the lock, so the assertions work on a fixed snapshot.
        val frames = synchronized(played) { played.toList() }
        assertTrue(frames.size >= 2)
        frames.forEach { frame ->
            assertEquals(1280, frame.size)
            // 1000 at gain 2.5 is 2500 = 9 * 256 + 196, so each sample is written as 0xC4 then
            // 0x09, low byte first.
            assertTrue(frame.toList().chunked(2).all { it == listOf(0xC4.toByte(), 0x09.toByte()) })
        }
    }

    @Test
    fun pushToTalkIsRefusedWithoutSessionConnectionChannelOrSubscription() {
        // Built from the factory, with no activity, and never signed in, so every precondition
        // starts out missing.
        val vm = AppViewModelFactory(DeviceContext(app, "carol_")).create(AppViewModel::class.java)
        // mapOf keeps insertion order, and each change is applied on top of the state left by the
        // previous one. Each step therefore fills one more precondition, and the expected message
        // names the first one still missing. After the second step, for example, there is a token
        // but no realtime connection, which gives "Walkie inicializando...".
        mapOf<String, (AppUiState) -> AppUiState>(
            "Inicia sesion para usar walkie" to { it },
            "Walkie inicializando... espera 1 segundo" to { it.copy(accessToken = "token") },
            "Selecciona un canal walkie" to { it.copy(walkieRealtimeConnected = true) },
            "Preparando canal walkie... un segundo" to { it.copy(selectedWalkieChannelId = "channel") },
        ).forEach { (refusal, change) ->
            vm._uiState.value = change(vm._uiState.value)
            // Each refusal returns null and places its message in the shared error field.
            assertNull(vm.startWalkieTransmission())
            assertEquals(refusal, vm.uiState.value.error)
        }
    }

    @Test
    fun channelsAndPlaybackSettingsAreManagedFromTheWalkieScreen() {
        val bob = RemoteUser("bob")
        // Created through bob's repository before alice logs in, so alice sees a channel she has
        // not joined.
        runBlocking { bob.repo.createWalkieChannel(bob.token, "Ruta de bob") }
        compose.logInAndUnlock()
        compose.onNodeWithTag("home_list").performScrollToNode(hasText("ID del miembro"))
        compose.onNodeWithText("ID del miembro").performTextInput("bob")
        compose.onNodeWithTag("home_list").performScrollToNode(hasText("Crear conversacion"))
        compose.onNodeWithText("Crear conversacion").performClick()
        // The conversation with bob is needed later as the voice-note target.
        awaitMain { aliceModel.uiState.value.conversations.isNotEmpty() }
        compose.onNodeWithTag("home_list").performScrollToNode(hasText("Walkie"))
        compose.onNodeWithText("Walkie").performClick()
        compose.waitForText("Unido | Suscrito")

        // Join bob's channel, select General, select bob's channel again and leave it.
        tap("Unirse")
        // The member count shown is that of the selected channel: alice's join brings bob's
        // channel to 2.
        compose.waitForText("2 miembros | Unido | Suscrito")
        tap("General")
        compose.waitForText("1 miembros | Unido | Suscrito")
        tap("Ruta de bob")
        compose.waitForText("2 miembros | Unido | Suscrito")
        tap("Salir del canal")
        compose.waitForText("Saliste del canal")
        // After leaving, the join button shows again for bob's channel.
        compose.waitForText("Unirse")

        // Create a channel, decline its deletion, then delete it.
        compose.onNodeWithText("Nombre del canal nuevo").performScrollTo().performTextInput("Patrulla")
        tap("Crear canal")
        compose.waitForText("Canal creado: Patrulla")
        tap("Eliminar canal")
        compose.onNodeWithText("Cancelar").performClick()
        // The first dialog was cancelled, so the channel is still there for the confirmed delete.
        tap("Eliminar canal")
        compose.onNodeWithText("Eliminar").performClick()
        compose.waitForText("Canal eliminado")
        // fetchSemanticsNodes lists every node with that text, so an empty list means no trace of
        // the channel remains on screen.
        assertTrue(compose.onAllNodesWithText("Patrulla").fetchSemanticsNodes().isEmpty())

        // Playback settings: gain, alert sound, auto-play and the voice notes' target conversation.
        compose.onNodeWithContentDescription("Volumen del walkie").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        // Setting the slider's progress to 4 must show the gain label "x4.0".
        compose.waitForText("x4.0")
        // The two switches: alert sound, then auto-play of voice notes.
        tap(compose.onAllNodes(isToggleable())[0])
        // Indices follow the on-screen order of toggleable nodes, so a new switch placed above
        // these would shift which setting each tap changes.
        tap(compose.onAllNodes(isToggleable())[1])
        // The target conversation entry shows the first 8 characters of bob's id, so a substring
        // match finds it.
        tap(compose.onNodeWithText(bob.id.take(8), substring = true))
        // Waits for the taps' effects to settle before the saved store is read.
        compose.waitForIdle()

        val state = aliceModel.uiState.value
        // A single tap left auto-play off, so it must have been on before.
        assertFalse(state.walkieAutoPlayEnabled)
        // A new AppRuntimeStore reads back what was saved, which proves the settings were
        // persisted and not only held in memory.
        val stored = AppRuntimeStore(app).load()
        assertEquals(4f, stored.walkiePlaybackGain)
        assertFalse(stored.walkieAlertSoundEnabled)
        assertEquals(state.conversations.single().id, stored.walkieTargetConversationId)
    }
}
