package com.britelor.app.testing

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.api.ApiFactory
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.BritelorDatabase
import com.britelor.app.data.local.SessionStore
import com.britelor.app.security.MessageCipher
import com.britelor.app.security.e2ee.E2eeIdentityStore
import com.britelor.app.security.e2ee.E2eeService
import java.time.Duration
import kotlinx.coroutines.runBlocking

/** Waits (running the main looper and compose) until some node shows [text]. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil(timeoutMs) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/** Waits for [text] while the main looper clock moves on, so the view model's polling loops run. */
fun AndroidComposeTestRule<*, *>.waitForTextTicking(text: String) = waitTicking(hasText(text, substring = true))

/** Waits for a node that [matcher] matches while the main looper clock moves on. */
fun AndroidComposeTestRule<*, *>.waitTicking(matcher: SemanticsMatcher) =
    waitRunning(Duration.ofSeconds(1)) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** From home: creates the conversation with [member] (an id or user name) and opens it in Chats. */
fun AndroidComposeTestRule<*, *>.openChatWith(member: String) {
    onNodeWithTag("home_list").performScrollToNode(hasText("ID del miembro"))
    onNodeWithText("ID del miembro").performTextInput(member)
    onNodeWithText("Crear conversacion").performClick()
    onNodeWithTag("home_list").performScrollToNode(hasText("Chats"))
    onNodeWithText("Chats").performClick()
    waitForText("Mensaje cifrado")
}

/** An error snackbar shows [text] and then goes, leaving the controls under it free again. */
fun AndroidComposeTestRule<*, *>.waitForSnackbar(text: String) {
    waitForText(text)
    waitUntil(15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
}

/** The text the app last put on the clipboard. */
fun clipboardText(): String = ApplicationProvider.getApplicationContext<Context>()
    .getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

/** Logs in through the login screen, creates the PIN and waits for the home screen. */
fun AndroidComposeTestRule<*, *>.logInAndUnlock(user: String = "alice", pin: String = "1234") {
    onNodeWithText("Usuario").performTextInput(user)
    onNodeWithText("Contrasena").performTextInput("$user-pw")
    onNodeWithText("Entrar a FidelyOS").performClick()
    waitForText("Crea tu PIN")
    onNodeWithText("PIN").performTextInput(pin)
    onNodeWithText("Confirmar PIN").performTextInput(pin)
    onNodeWithText("Guardar PIN").performClick()
    waitForText("Sesion: $user")
}

/**
 * Another user on another device, driven through the app's own repository in this process: its own
 * identity keys, signed in, device registered and (unless told otherwise) its E2EE key published.
 * Another [prefix] is another device, with its own identity, of the same account.
 */
class RemoteUser(name: String, publishKey: Boolean = true, prefix: String = "${name}_") {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val device = DeviceContext(app, prefix)
    val repo = BritelorRepository(
        api = ApiFactory.create("https://backend.example/api/v1/", SessionStore(device)),
        // Its own local store, as on its own phone: nothing it caches shows up in the app's.
        dao = Room.inMemoryDatabaseBuilder(app, BritelorDatabase::class.java).build().britelorDao(),
        messageCipher = MessageCipher(),
        e2eeService = E2eeService(E2eeIdentityStore(device)),
    )
    val token: String
    val id: String
    val deviceId: String

    init {
        val session = runBlocking { repo.login(name, "$name-pw") }
        token = session.accessToken
        id = session.user.id
        deviceId = runBlocking { repo.registerDevice(token).id }
        if (publishKey) runBlocking { repo.ensureE2eePublicKeyUploaded(token, deviceId) }
    }
}
