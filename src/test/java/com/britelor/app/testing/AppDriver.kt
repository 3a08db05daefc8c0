package com.britelor.app.testing

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.api.ApiFactory
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.BritelorDatabase
import com.britelor.app.data.local.SessionStore
import com.britelor.app.security.MessageCipher
import com.britelor.app.security.e2ee.E2eeIdentityStore
import com.britelor.app.security.e2ee.E2eeService
import kotlinx.coroutines.runBlocking

/** Waits (running the main looper and compose) until some node shows [text]. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil(timeoutMs) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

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
 */
class RemoteUser(name: String, publishKey: Boolean = true) {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val device = DeviceContext(app, "${name}_")
    val repo = BritelorRepository(
        api = ApiFactory.create("https://backend.example/api/v1/", SessionStore(device)),
        dao = BritelorDatabase.getInstance(app).britelorDao(),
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
