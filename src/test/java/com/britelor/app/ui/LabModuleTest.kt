/*
 * Drives each Lab button end to end against the backend that BackendRule starts, with bob acting
 * as a RemoteUser in the same process. Rule order matters: the backend (order 0) is up and its URL
 * set before appComposeRule (order 1) launches MainActivity. The test logs alice in and has bob
 * open a conversation with her. It waits for the view model's walkie subscription, then runs sync,
 * the audit, both end-to-end tests, the quick test and background diagnostics in turn. Each step
 * is judged by the text it leaves on screen.
 */
package com.britelor.app.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.RemoteUser
import com.britelor.app.testing.announceNetwork
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.textsWith
import com.britelor.app.testing.waitForText
import com.britelor.app.testing.waitRunning
import com.britelor.app.testing.workStates
import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabModuleTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * Scrolls before clicking because Lab buttons may lie below the visible part of the screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun eachLabJobRunsFromItsButtonAgainstTheBackend() {
        val bob = RemoteUser("bob")
        compose.logInAndUnlock()
        runBlocking { bob.repo.createConversation(bob.token, "alice") }
        val state = ViewModelProvider(compose.activity)[AppViewModel::class.java].uiState
        // The audit below expects walkie_subscribe to pass, so the subscription has to exist
        // before any Lab step starts.
        compose.waitRunning { state.value.walkieSubscribedChannelId != null }
        compose.onNodeWithText("Lab").performClick()
        compose.waitForText("Ultimo exito: nunca")

        // Only the button's pass runs (the periodic one would race it for the session refresh).
        WorkManager.getInstance(compose.activity).cancelUniqueWork("fidelyos_periodic_sync")
        click("Sincronizar ahora")
        // announceNetwork runs on every check, so callbacks registered after the click also hear
        // of the network; otherwise the immediate sync waits on its network constraint.
        compose.waitRunning { announceNetwork(); workStates("fidelyos_immediate_sync") == listOf(WorkInfo.State.SUCCEEDED) }
        click("Actualizar estado de sync")
        // After a recorded success, refreshing the status replaces the "never" text.
        compose.waitUntil { compose.textsWith("Ultimo exito: nunca").isEmpty() }
        // textsWith gives an empty string when no node shows the text, so this asserts that no
        // error line is on screen.
        assertEquals("", compose.textsWith("Ultimo error"))

        click("Auditoria completa")
        compose.waitForText("checks:")
        val audit = compose.textsWith("checks:")
        // All eight check names must report PASS; on failure the assertion message is the whole
        // audit text.
        listOf("session", "chat", "queue", "e2ee", "walkie_ws", "walkie_channel", "walkie_subscribe", "background_sync")
            .forEach { assertTrue(audit, "- $it=PASS" in audit) }
        assertTrue(audit, "result=PASS" in audit)
        click("Limpiar reporte")
        compose.waitForText("Sin reporte todavia.")

        click("Lab 2 extremo a extremo")
        compose.waitForText("LAB 2 PASS")
        assertTrue("pasos=8" in compose.textsWith("LAB 2 PASS"))
        click("Prueba walkie")
        compose.waitForText("resultado: PASS (ok)")
        click("Prueba rapida")
        compose.waitForText("cola antes=0, despues=0")
        click("Activar")
        compose.waitForText("Diagnostico en segundo plano: activo")
        click("Desactivar")
        compose.waitForText("Diagnostico en segundo plano: inactivo")
    }
}
