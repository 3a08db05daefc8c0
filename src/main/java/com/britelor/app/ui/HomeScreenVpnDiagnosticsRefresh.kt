/*
 * Fetches VPN diagnostics once and copies latency, endpoint and server name into three Compose
 * states, which recomposes anything reading them.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import com.britelor.app.vpn.VpnManager

internal class HomeScreenVpnDiagnosticsRefresh(
    private val vpnManager: VpnManager,
    private val vpnLatencyState: MutableState<Long>,
    private val vpnEndpointState: MutableState<String>,
    private val vpnServerNameState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Suspends until diagnostics arrive, and only then writes the three states one after
        // another.
        val d = vpnManager.getDiagnostics()
        vpnLatencyState.value = d.latencyMs
        vpnEndpointState.value = d.endpoint
        vpnServerNameState.value = d.serverName
    }
}
