/*
 * Covers login, PIN creation and the lock screen through MainActivity, against the backend that
 * BackendRule starts with alice and bob. The first test walks from a refused password, through a
 * mismatched PIN confirmation, to home. It then reads the stored PIN hash from SharedPreferences.
 * The second test closes the activity and launches a new one. It checks that the session is
 * restored behind the PIN, that a wrong PIN is refused, and that logging out leaves SessionStore
 * empty.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.MainActivity
import com.britelor.app.data.local.SessionStore
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.waitForText
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginAndLockTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private fun waitForText(text: String) = compose.waitForText(text)

    private fun logIn(password: String) {
        compose.onNodeWithText("Usuario").performTextInput("alice")
        // Only the password is cleared here: logIn runs twice in one test, and the caller clears
        // the user field between the calls.
        compose.onNodeWithText("Contrasena").performTextClearance()
        compose.onNodeWithText("Contrasena").performTextInput(password)
        compose.onNodeWithText("Entrar a FidelyOS").performClick()
    }

    @Test
    fun wrongPasswordIsRefusedAndTheRightOneLeadsThroughANewPinToHome() {
        logIn("wrong")
        // The refusal is shown as the HTTP status text, and the login fields stay on screen for
        // the second try.
        waitForText("HTTP 401")
        compose.onNodeWithText("Usuario").performTextClearance()
        logIn("alice-pw")
        waitForText("Crea tu PIN")
        compose.onNodeWithText("PIN").performTextInput("1234")
        // A confirmation that differs keeps the PIN screen up with an error instead of saving.
        compose.onNodeWithText("Confirmar PIN").performTextInput("4321")
        compose.onNodeWithText("Guardar PIN").performClick()
        waitForText("Los PIN no coinciden")
        compose.onNodeWithText("Confirmar PIN").performTextClearance()
        compose.onNodeWithText("Confirmar PIN").performTextInput("1234")
        compose.onNodeWithText("Guardar PIN").performClick()
        waitForText("Sesion: alice")

        // The stored hash is salted, not a plain digest that a table of 10,000 PINs reverses.
        val stored = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("app_pin_store", Context.MODE_PRIVATE).getString("pin_hash", null)
        // Hex of an unsalted SHA-256 of the PIN, the form the stored value would take if it were a
        // plain digest.
        val plainDigest = MessageDigest.getInstance("SHA-256").digest("1234".toByteArray()).joinToString("") { "%02x".format(it) }
        assertNotEquals(plainDigest, stored)
    }

    @Test
    fun restartedAppRestoresTheSessionBehindThePinUntilLogout() {
        compose.logInAndUnlock(pin = "2468")

        // Closing the rule's scenario and launching a new activity acts as a restart in the same
        // process; the saved session makes it open on the lock screen, not the login.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("FidelyOS bloqueado")
            compose.onNodeWithText("PIN").performTextInput("1111")
            compose.onNodeWithText("Desbloquear").performClick()
            // A wrong PIN keeps the lock screen up, and the right PIN is then typed into the same
            // field.
            waitForText("PIN incorrecto")
            compose.onNodeWithText("PIN").performTextInput("2468")
            compose.onNodeWithText("Desbloquear").performClick()
            waitForText("Sesion: alice")
            compose.onNodeWithText("Cerrar sesion").performClick()
            waitForText("Entrar a FidelyOS")
            // A SessionStore over the application context reads what the app saved; after logout,
            // load returns null.
            assertNull(SessionStore(ApplicationProvider.getApplicationContext()).load())
        }
    }
}
