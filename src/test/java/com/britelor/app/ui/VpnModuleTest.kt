/*
 * Runs the VPN screen end to end against the backend rule's server: it logs in, waits for the
 * walkie to subscribe, connects the local server entry through the consent flow, and then checks
 * four results. The session token must be refreshed, the walkie must reconnect and resubscribe,
 * status and diagnostics must show the tunnel and its latency, and disconnecting must clear the
 * tunnel address. Counts of the diagnostic events the app posts to the backend act as progress
 * markers: they are read before connecting and awaited to grow after it.
 */
package com.britelor.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.textsWith
import com.britelor.app.testing.waitForText
import com.britelor.app.testing.waitRunning
import com.britelor.app.viewmodel.AppViewModel
import com.britelor.app.vpn.BritelorVpnService
import com.britelor.app.vpn.VpnManager
import com.britelor.stubs.vpn.TunnelDeviceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VpnModuleTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the server is up before the activity
     * launches and goes down only after the activity closes.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs after every test, pass or fail, so the tunnel is taken down through a new VpnManager on
     * the application context.
     */
    @After
    fun tearDown() = VpnManager(app).disconnect()

    /**
     * A diagnostic body with no "event" field gives null and so never counts as a match.
     */
    private fun reports(event: String) = backend.stub.diagnostics().count { it.body.asJsonObject["event"]?.asString == event }

    @Test
    fun connectingFromTheModuleRecoversMessagingAndWalkieAndShowsInStatusAndDiagnostics() {
        // With a non-null prepare result, VpnService.prepare reports that consent is still needed,
        // so connecting must launch the consent activity.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        compose.logInAndUnlock()
        val state = ViewModelProvider(compose.activity)[AppViewModel::class.java].uiState
        // The baselines are taken only once the first subscribe has happened, so a later rise in
        // the counts proves a new connect and subscribe.
        compose.waitRunning { state.value.walkieSubscribedChannelId != null && reports("walkie_subscribe_ok") > 0 }
        val token = state.value.accessToken
        val connects = reports("walkie_ws_connected")
        val subscribes = reports("walkie_subscribe_ok")

        compose.onNodeWithText("VPN").performClick()
        compose.waitForText("Offline stand-in")
        compose.onNodeWithText("Local stand-in").performClick()
        compose.onNodeWithText("Conectar").performClick()
        // The system asks for the VPN consent and the user gives it.
        val consent = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals("android.net.VpnService", consent.action)
        // The result is cleared before the consent result is delivered, so any prepare call made
        // after consent finds the permission already held.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(compose.activity).receiveResult(consent, Activity.RESULT_OK, null)
        var start: Intent? = null
        // Robolectric queues startService calls instead of running them; this polls the queue,
        // dropping other services, until the VPN service's intent appears, and keeps it for the
        // next line.
        compose.waitRunning { shadowOf(app).nextStartedService?.also { start = it }?.component?.className == BritelorVpnService::class.java.name }
        // Creates and starts the service by hand with that intent, using flags 0 and start id 1,
        // as the system would.
        val tunnel = Robolectric.buildService(BritelorVpnService::class.java, start).create().startCommand(0, 1)
        compose.waitForText("Estado: connected")
        assertTrue(TunnelDeviceStandIn.address != null)

        // Then the session is refreshed and the walkie reconnects and subscribes again.
        compose.waitRunning {
            // All four conditions must hold at once: a new access token, one more walkie connect
            // and one more subscribe than the baselines, and the status "Conectado".
            state.value.accessToken != token && reports("walkie_ws_connected") > connects &&
                reports("walkie_subscribe_ok") > subscribes && state.value.walkieConnectionStatus == "Conectado"
        }
        compose.onNodeWithText("Actualizar estado").performClick()
        compose.waitForText("Tunel activo | estado: connected")
        compose.onNodeWithText("Diagnostico").performClick()
        compose.waitForText("Actualizado:")
        val diagnostics = compose.textsWith("Servidor:")
        // The endpoint port is the backend's own, so only digits are matched there; the latency
        // group accepts a minus sign so that -1 (no reply) reaches the assertion below instead of
        // making the regex miss.
        val latency = Regex("""Servidor: Local stand-in \| Endpoint: 127\.0\.0\.1:\d+ \| Latencia: (-?\d+) ms""").find(diagnostics)
        assertTrue(diagnostics, latency!!.groupValues[1].toLong() >= 0)

        compose.onNodeWithText("Desconectar").performClick()
        // The service is destroyed by hand, as the system would do, before the disconnected status
        // is awaited.
        tunnel.destroy()
        compose.waitForText("Estado: disconnected")
        assertNull(TunnelDeviceStandIn.address)
        compose.onNodeWithText("Actualizar estado").performClick()
        compose.waitForText("Tunel inactivo | estado: disconnected")
    }
}
