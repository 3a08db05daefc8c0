/*
 * Runs MainActivity against the backend that BackendRule starts with four accounts, while each
 * RemoteUser acts as another person's phone through the app's repository in this process. Private
 * helpers wrap common gestures: scrolling the home list, typing into a cleared field, sending and
 * waiting for the view model to settle, opening a message's long-press sheet or the chat menu, and
 * reading what was shared. The state getter reads the view model of the current activity on every
 * access. The RemoteUser extensions call single() on the conversation list, so they hold only
 * while that user has exactly one conversation.
 */
package com.britelor.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.britelor.app.MainActivity
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.RemoteUser
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.clipboardText
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.openChatWith
import com.britelor.app.testing.waitForSnackbar
import com.britelor.app.testing.waitForText
import com.britelor.app.testing.waitForTextTicking
import com.britelor.app.testing.waitRunning
import com.britelor.app.testing.waitTicking
import com.britelor.app.viewmodel.AppViewModel
import java.time.Duration
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Conversations, invitations, chat and trust, driven from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagingTest {
    /**
     * Four accounts because the invitation test needs three people besides alice: bob, carol and
     * dave.
     */
    @get:Rule(order = 0) val backend = BackendRule("alice:alice-pw", "bob:bob-pw", "carol:carol-pw", "dave:dave-pw")
    @get:Rule(order = 1) val compose = appComposeRule()

    @After
    fun forgetScannerImage() {
        // The scanner image path is a system property, which outlives a test, so it is cleared
        // after each one.
        System.clearProperty("britelor.scanner.image")
    }

    private fun gone(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    /**
     * performScrollToNode fails when no list item matches; waitInHome turns that failure into
     * retries for up to 15 seconds.
     */
    private fun inHome(text: String) = compose.onNodeWithTag("home_list").performScrollToNode(hasText(text, substring = true))
    private fun waitInHome(text: String) = compose.waitUntil(15_000) { runCatching { inHome(text) }.isSuccess }
    private fun tapInChat(text: String) {
        // Chat items may be off screen, so the message list is scrolled to the node before it is
        // clicked.
        compose.onNodeWithTag("chat_messages").performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }
    /**
     * Clears the field first, since performTextInput adds to whatever text the field already
     * holds.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).run { performTextClearance(); performTextInput(text) }
    /**
     * A getter, so every read fetches the current state from the current activity's view model.
     */
    private val state get() = ViewModelProvider(compose.activity)[AppViewModel::class.java].uiState.value
    /** Sends [text] and waits until the view model has ended the send (gone, or queued after its retries). */
    private fun send(text: String) {
        type("Mensaje cifrado", text)
        // The button stays disabled while an earlier step of the view model is still loading.
        compose.waitUntil { compose.onAllNodes(hasContentDescription("Enviar mensaje") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Enviar mensaje").performClick()
        // The draft empties and loading ends only when the send is finished; moving the looper
        // clock 200 ms per check lets the view model's delayed retries run.
        compose.waitRunning(Duration.ofMillis(200)) { state.draftMessage.isEmpty() && !state.loading }
    }
    private fun sheet(message: String, action: String) {
        // A long press opens the message's action sheet; substring matching finds the message
        // inside a longer node text.
        compose.onNodeWithText(message, substring = true).performTouchInput { longClick() }
        compose.waitForText(action)
        compose.onNodeWithText(action).performClick()
    }
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu del chat").performClick()
        compose.waitForText(item)
        compose.onNodeWithText(item).performScrollTo().performClick()
    }
    /** The text the app handed to the system share sheet it opened last. */
    private fun sharedText(): String {
        // The app opens the share sheet as an ACTION_CHOOSER wrapping the real intent, and that
        // inner intent's EXTRA_TEXT is what was shared.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }
    /**
     * single() throws unless the remote user has exactly one conversation, so these helpers fit
     * tests where that user talks only with alice.
     */
    private fun RemoteUser.conversation() = runBlocking { repo.syncConversations(token) }.items.single().id
    private fun RemoteUser.say(text: String) = runBlocking { repo.sendMessage(token, conversation(), deviceId, id, text) }
    private fun RemoteUser.lastMessage() = runBlocking { repo.syncMessages(token, conversation()) }.last()
    /** How the app names a member: long ids are cut to 8 characters. */
    private val RemoteUser.shown get() = "${id.take(8)}..."

    @Test
    fun conversationsAreCreatedByMemberIdThenFilteredPinnedMutedAndCountUnread() {
        val bob = RemoteUser("bob")
        val carol = RemoteUser("carol")
        compose.logInAndUnlock()
        // "nadie" matches no one, so that turn ends on the error snackbar; each real id adds a row
        // titled with its shortened form.
        for (member in listOf("nadie", bob.id, carol.id)) {
            inHome("ID del miembro")
            type("ID del miembro", member)
            compose.onNodeWithText("Crear conversacion").performClick()
            // waitForSnackbar also waits until the snackbar is gone, so it no longer covers the
            // fields the next turn types into.
            if (member == "nadie") compose.waitForSnackbar("No encontre ese contacto. Usa su usuario o ID correcto")
            else waitInHome("Tu, ${member.take(8)}...")
        }

        inHome("Chats")
        compose.onNodeWithText("Chats").performClick()
        compose.onNodeWithContentDescription("Cerrar conversacion").performClick()
        fun row(peer: RemoteUser): SemanticsMatcher = hasText("Tu, ${peer.shown}")
        // Compares rows by the top of their bounds: a smaller value is higher on screen.
        fun top(peer: RemoteUser) = compose.onNode(row(peer)).fetchSemanticsNode().boundsInRoot.top
        // The button is looked up inside the given row, since every row carries its own Pin, Mute
        // and similar buttons.
        fun click(button: String, peer: RemoteUser) = compose.onNode(hasText(button) and hasAnyAncestor(row(peer))).performClick()
        // Newest first, but a pinned conversation goes on top.
        assertTrue(top(carol) < top(bob))
        click("Pin", bob)
        compose.waitUntil { top(bob) < top(carol) }
        compose.onNode(row(bob) and hasText("Fijado", substring = true)).assertExists()
        click("Unpin", bob)
        compose.waitUntil { top(carol) < top(bob) }
        click("Mute", carol)
        compose.waitUntil { compose.onAllNodes(row(carol) and hasText("Silenciado", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        click("Unmute", carol)
        compose.waitUntil { gone("Silenciado") }

        // Typing the first 8 characters of bob's id as the search hides carol's row and keeps
        // bob's.
        type("Buscar por usuario o ID", bob.id.take(8))
        compose.waitUntil { gone(carol.shown) }
        compose.onNode(row(bob)).assertExists()
        compose.onNodeWithText("Buscar por usuario o ID").performTextClearance()
        compose.waitUntil { !gone(carol.shown) }

        // bob writes while alice is on the list: the notification loop counts it on his row.
        bob.say("hola alice")
        // The unread count comes through a polling loop, so this wait moves the looper clock; the
        // row must show both the message and the count 1.
        compose.waitTicking(row(bob) and hasText("hola alice") and hasText("1"))
    }

    @Test
    fun invitationIsGeneratedCopiedSharedAndAcceptedByTypedCodeAndScannedQr() {
        val bob = RemoteUser("bob")
        val carol = RemoteUser("carol")
        val dave = RemoteUser("dave")
        compose.logInAndUnlock()
        inHome("Generar invitacion")
        compose.onNodeWithText("Generar invitacion").performClick()
        compose.waitForText("Codigo listo")
        inHome("Copiar QR")
        compose.onNodeWithContentDescription("QR de invitacion").assertExists()
        compose.onNodeWithText("Copiar").performClick()
        // The copied code must also be on screen as a node with exactly that text.
        val code = clipboardText()
        compose.onNodeWithText(code).assertExists()
        compose.onNodeWithText("Compartir").performClick()
        assertTrue(code in sharedText())
        runBlocking { bob.repo.acceptInvitation(bob.token, code) }

        fun accept(typed: String) {
            inHome("Codigo de invitacion")
            type("Codigo de invitacion", typed)
            compose.onNodeWithText("Aceptar invitacion").performClick()
        }
        // A code that no invitation has is refused with a snackbar; waiting for it to go frees the
        // field for the next try.
        accept("ZZZZ9999")
        compose.waitForSnackbar("Codigo no valido. Verifica o vuelve a escanear")
        // A real code from carol adds a conversation whose title lists carol first, then Tu.
        accept(runBlocking { carol.repo.generateInvitation(carol.token) }.code)
        waitInHome("${carol.shown}, Tu")

        // dave shows his invitation's QR; the scanner reads the picture of it.
        val qr = File(compose.activity.cacheDir, "invite.png")
        val payload = runBlocking { dave.repo.generateInvitation(dave.token) }.qrPayload!!
        // Renders dave's payload as a 480-pixel QR bitmap and saves it as PNG; the property set
        // next points the scanner at this file.
        qr.outputStream().use { generateQrBitmap(payload, 480)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("britelor.scanner.image", qr.path)
        inHome("Escanear QR")
        compose.onNodeWithText("Escanear QR").performClick()
        waitInHome("${dave.shown}, Tu")
    }

    @Test
    fun invitationLinkIsAcceptedOnceLoggedInAndUnlocked() {
        val bob = RemoteUser("bob")
        val code = runBlocking { bob.repo.generateInvitation(bob.token) }.code
        // An explicit intent to MainActivity carrying the invite link, launched in place of the
        // activity the rule started.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("britelor://invite?code=$code"), compose.activity, MainActivity::class.java)
        compose.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(link).use {
            compose.onNodeWithText("Usuario").performTextInput("alice")
            compose.onNodeWithText("Contrasena").performTextInput("alice-pw")
            compose.onNodeWithText("Entrar a FidelyOS").performClick()
            compose.waitForText("Crea tu PIN")
            // After login but before the PIN is saved, bob still has no conversation, so the link
            // has not been acted on yet.
            assertTrue(runBlocking { bob.repo.syncConversations(bob.token) }.items.isEmpty())
            compose.onNodeWithText("PIN").performTextInput("1234")
            compose.onNodeWithText("Confirmar PIN").performTextInput("1234")
            compose.onNodeWithText("Guardar PIN").performClick()
            waitInHome("${bob.shown}, Tu")

            // Turning the phone recreates the activity from the same intent: the link was used already.
            it.recreate()
            compose.waitForIdle()
            var model: AppViewModel? = null
            it.onActivity { activity -> model = ViewModelProvider(activity)[AppViewModel::class.java] }
            // Waits until the view model of the recreated activity has finished loading, then
            // checks that its error does not report the code as already used.
            compose.waitRunning { !model!!.uiState.value.loading }
            assertFalse(model!!.uiState.value.error.orEmpty().startsWith("Este codigo ya se uso"))
        }
    }

    @Test
    fun messagesGoEncryptedWithTheirReplyArriveDecryptedShowReadMarksAndQueueUntilFlushed() {
        val bob = RemoteUser("bob")
        compose.logInAndUnlock()
        compose.openChatWith(bob.id)
        // say returns the sent message, whose id is used below to ask bob's side for its read
        // status.
        val incoming = bob.say("hola alice")
        compose.waitForTextTicking("hola alice")
        // With the chat open, bob's message becomes read on his side, which getMessageStatus
        // reports.
        compose.waitRunning { runBlocking { bob.repo.getMessageStatus(bob.token, incoming.id) }.status == "read" }

        sheet("hola alice", "Responder")
        compose.waitForText("Respondiendo: hola alice")
        send("que tal")
        compose.waitForText("que tal")
        assertTrue(gone("Respondiendo:"))
        val reply = bob.lastMessage()
        // Through bob's repository, the reply decrypts to the quoted text with a [reply] prefix,
        // then a newline, then the new text.
        assertEquals("[reply] hola alice\nque tal", reply.ciphertext)
        // Fetches the raw message list from the backend with bob's token, outside the repository,
        // so nothing is decrypted; neither text may appear in it.
        val stored = OkHttpClient().newCall(
            Request.Builder().url("${backend.stub.baseUrl}conversations/${bob.conversation()}/messages")
                .header("Authorization", "Bearer ${bob.token}").build(),
        ).execute().use { it.body!!.string() }
        assertFalse(stored, "que tal" in stored || "hola alice" in stored)
        compose.waitForTextTicking("Entregado")
        runBlocking { bob.repo.markMessageRead(bob.token, reply.id, bob.deviceId) }
        // Delivered and then read: each mark follows bob's actions and reaches alice through
        // polling, hence the ticking waits.
        compose.waitForTextTicking("Leido")

        // bob's phone drops its key: nothing to encrypt for, so the message waits in the queue.
        runBlocking { bob.repo.revokeOtherDeviceKeys(bob.token, "none") }
        send("en cola")
        compose.waitForTextTicking("Cifrado no disponible aun. Mensaje guardado y se enviara seguro automatico")
        compose.waitForSnackbar("Cifrado no disponible aun.")
        // The chat shows how many messages are waiting after the send is saved for later.
        compose.waitForText("En cola: 1")
        menu("Ir a lab")
        val forceFlush = compose.onNodeWithText("Forzar envio de cola").performScrollTo()
        // bob's key comes back only at the tap: earlier, the view model's sync loop could send the
        // queued message first, and the forced flush would find the queue empty.
        runBlocking { bob.repo.ensureE2eePublicKeyUploaded(bob.token, bob.deviceId) }
        forceFlush.performClick()
        // The flush reports the queue size before and after: 1 then 0 means the queued message
        // went out.
        compose.waitForText("forzar envio antes=1, despues=0")
        // On bob's side the last message decrypts to the queued text.
        assertEquals("en cola", bob.lastMessage().ciphertext)
    }

    @Test
    fun messageSheetChatMenuAndContactAliasActOnTheOpenChat() {
        val bob = RemoteUser("bob")
        compose.logInAndUnlock()
        compose.openChatWith(bob.id)
        send("primero")
        sheet("primero", "Copiar")
        assertEquals("primero", clipboardText())
        sheet("primero", "Editar")
        // Editing puts the message back in the draft field with a FWD: prefix.
        compose.onNode(hasSetTextAction() and hasText("FWD: primero")).assertExists()
        menu("Vaciar borrador")
        compose.waitForText("Mensaje cifrado")
        sheet("primero", "Responder")
        compose.waitForText("Respondiendo: primero")
        menu("Quitar respuesta")
        compose.waitUntil { gone("Respondiendo:") }
        // Hiding the only message leaves the chat showing its empty text.
        sheet("primero", "Ocultar")
        compose.waitForText("Sin mensajes todavia.")

        menu("Fijar chat")
        menu("Silenciar chat")
        menu("Renombrar contacto")
        compose.onNodeWithText("Alias").performTextInput("Bobby")
        compose.onNodeWithText("Guardar").performClick()
        // The alias replaces bob's shortened id in the conversation title.
        compose.waitForText("Tu, Bobby")
        menu("Volver a chats")
        compose.waitForText("Fijado | Silenciado")
        compose.onNode(hasText("Tu, Bobby") and hasText("Fijado | Silenciado", substring = true)).assertExists()
        // useUnmergedTree reaches the title text inside the merged row, so the click lands on that
        // row.
        compose.onNodeWithText("Tu, Bobby", useUnmergedTree = true).performClick()
        compose.onNodeWithContentDescription("Menu del chat").performClick()
        // After pinning and muting, the chat menu offers the opposite actions.
        compose.onNodeWithText("Quitar fijado").assertExists()
        compose.onNodeWithText("Activar notificaciones").assertExists()
        compose.onNodeWithText("Galeria multimedia").performScrollTo().performClick()
        compose.waitForText("Galeria multimedia: proximo bloque")
    }

    @Test
    fun safetyCodeManualFingerprintReTrustOfAChangedKeyAndKeyRotation() {
        val bob = RemoteUser("bob")
        compose.logInAndUnlock()
        compose.openChatWith(bob.id)
        tapInChat("Ver seguridad")
        compose.waitForText("Copiar codigo")
        tapInChat("Copiar codigo")
        // Both ends compute the same code from the members' keys.
        assertEquals(runBlocking { bob.repo.getSafetyCode(bob.token, bob.conversation()) }.safetyCode, clipboardText())
        tapInChat("Compartir codigo")
        assertTrue(clipboardText() in sharedText())
        tapInChat("Tengo codigo manual")
        type("Huella del contacto", "abc123")
        tapInChat("Verificar huella")
        // A fingerprint in the wrong form is refused with a snackbar.
        compose.waitForSnackbar("Formato invalido de peer o fingerprint")
        // bob's own fingerprint, read from his repository, is the value that verifies him.
        type("Huella del contacto", bob.repo.myE2eeFingerprint())
        tapInChat("Verificar huella")
        compose.waitForText("Contacto verificado")

        send("antes")
        // bob comes back on a new phone: same account, new identity key, which alice must trust again.
        val newBob = RemoteUser("bob", prefix = "bob2_")
        send("despues")
        compose.waitForTextTicking("Cifrado no disponible aun. Mensaje guardado y se enviara seguro automatico")
        compose.waitForSnackbar("Cifrado no disponible aun.")
        tapInChat("Confiar de nuevo")
        compose.waitForSnackbar("Listo: volviste a confiar en el contacto. Reenviando lo pendiente...")
        // After alice trusts again, the pending message goes to the new key, and newBob reads it
        // decrypted.
        compose.waitRunning { newBob.lastMessage().ciphertext == "despues" }

        // alice signs in on another phone, which replaces her key; rotating publishes this phone's again.
        RemoteUser("alice", prefix = "alice2_")
        // Mid-rotation the new key is up before the others are revoked, so bob may briefly see two.
        fun aliceKeysSeenByBob() = runBlocking { newBob.repo.getHandshakeStatus(newBob.token, newBob.conversation()) }.peerKeys.map { it.fingerprint }
        menu("Ir a inicio")
        inHome("Rotar claves E2EE")
        // This phone's fingerprint as the home screen shows it, with the label prefix removed.
        val shown = compose.onNode(hasText("Tu huella: ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text.removePrefix("Tu huella: ")
        // Because alice's other phone replaced her key, bob does not yet see just this phone's
        // fingerprint.
        assertNotEquals(listOf(shown), aliceKeysSeenByBob())
        compose.onNodeWithText("Rotar claves E2EE").performClick()
        // After rotation bob sees exactly this phone's fingerprint, once any brief overlap of two
        // keys has passed.
        compose.waitRunning { aliceKeysSeenByBob() == listOf(shown) }
    }
}
