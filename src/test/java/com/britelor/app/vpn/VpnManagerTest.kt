/*
 * Tests VpnManager directly, without UI, against a BackendStub with the single user "ana". setUp
 * starts the stub, points the app at it through the britelor.backendUrl property, logs in through
 * ApiFactory and saves the session, so VpnManager and the boot receiver find a signed-in user.
 * Robolectric captures service starts instead of running them, so each test that connects calls
 * runStartedVpnService. Every service built there is kept in services, and tearDown destroys them
 * after disconnecting, then clears the property and shuts the stub down.
 */
package com.britelor.app.vpn

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.api.ApiFactory
import com.britelor.app.background.BootCompletedReceiver
import com.britelor.app.data.local.SessionStore
import com.britelor.app.data.local.StoredSession
import com.britelor.app.model.LoginRequest
import com.britelor.stubs.backend.BackendStub
import com.britelor.stubs.backend.StubUser
import com.britelor.stubs.vpn.TunnelDeviceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stub = BackendStub(listOf(StubUser("ana", "pw-a")))
    private lateinit var token: String
    private lateinit var vpn: VpnManager
    private val services = mutableListOf<ServiceController<BritelorVpnService>>()

    @Before
    fun setUp() = runBlocking {
        stub.start()
        // Cleared in tearDown so the property does not outlive this stub's port.
        System.setProperty("britelor.backendUrl", stub.baseUrl)
        val sessions = SessionStore(app)
        val login = ApiFactory.create(stub.baseUrl, sessions).login(LoginRequest("ana", "pw-a"))
        sessions.save(StoredSession(login.accessToken, login.refreshToken, login.user, null))
        token = login.accessToken
        // The user has granted the VPN permission.
        ShadowVpnService.setPrepareResult(null)
        vpn = VpnManager(app)
    }

    @After
    fun tearDown() {
        vpn.disconnect()
        // Destroyed only after disconnect, and only those still listed.
        services.forEach { it.destroy() }
        System.clearProperty("britelor.backendUrl")
        stub.shutdown()
    }

    /** Runs the service the way the system would for the start request the app made. */
    private fun runStartedVpnService(): ServiceController<BritelorVpnService> {
        val shadowApp = shadowOf(app)
        // Each nextStartedService call pops one start, so other services are dropped; an empty
        // queue fails the test instead of looping forever.
        while (true) {
            val intent = shadowApp.nextStartedService ?: throw AssertionError("VPN service not started")
            if (intent.component?.className == BritelorVpnService::class.java.name) {
                return Robolectric.buildService(BritelorVpnService::class.java, intent).create().startCommand(0, 1)
                    .also { services += it }
            }
        }
    }

    /**
     * first throws NoSuchElementException if the server list has no entry with that id.
     */
    private fun endpointOf(serverId: String) = runBlocking { vpn.fetchServers(token) }.first { it.id == serverId }.endpoint

    @Test
    fun unknownServerIsRefused() = runBlocking {
        // The stub answers 404 for an unknown server id, which provisionServer turns into null.
        assertNull(vpn.provisionServer(token, "nowhere"))
    }

    @Test
    fun unreachablePreferredEndpointHasNoLatency() = runBlocking {
        vpn.fetchServers(token)
        vpn.setPreferredServerId("offline")

        val diagnostics = vpn.getDiagnostics()
        assertEquals(endpointOf("offline"), diagnostics.endpoint)
        // The stub's offline entry points at a port that was bound and released in start, so
        // connects are refused and the latency is -1.
        assertEquals(-1L, diagnostics.latencyMs)
    }

    @Test
    fun withoutPermissionTheTunnelReportsAnError() = runBlocking {
        // A non-null result means the consent is still missing when the service runs.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        vpn.connect(vpn.provisionServer(token, "local")!!)

        // The service still runs; it must end in a status starting "error:" and give the tunnel no
        // address.
        runStartedVpnService()
        assertTrue(vpn.status.value, vpn.status.value.startsWith("error:"))
        assertNull(TunnelDeviceStandIn.address)
    }

    @Test
    fun bootReconnectsTheLastProfile() = runBlocking {
        vpn.setPreferredServerId("local")
        val profile = vpn.provisionServer(token, "local")!!
        vpn.connect(profile)
        // The tunnel goes down without the user disconnecting (the phone is switched off).
        runStartedVpnService().let { it.destroy(); services -= it }
        assertEquals("disconnected", vpn.status.value)

        // The receiver is called directly with the boot intent; its start request must queue a new
        // VPN service start.
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        // Running that start must reconnect with the same profile, so the tunnel gets the same
        // address.
        runStartedVpnService()
        assertEquals("connected", vpn.status.value)
        assertEquals(profile.address, TunnelDeviceStandIn.address)
        assertTrue(vpn.getDiagnostics().connected)
    }
}
