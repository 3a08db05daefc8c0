/*
 * Refreshes VPN status. It copies diagnostics into the latency, endpoint, server name and text
 * states, then reloads the server list when an access token is present.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import com.britelor.app.model.AppUiState
import com.britelor.app.vpn.VpnManager

internal class HomeScreenVpnStatusRefresh(
    private val vpnManager: VpnManager,
    private val state: AppUiState,
    private val vpnLatencyState: MutableState<Long>,
    private val vpnEndpointState: MutableState<String>,
    private val vpnServerNameState: MutableState<String>,
    private val vpnDiagTextState: MutableState<String>,
    private val vpnServersState: MutableState<List<VpnManager.VpnServerChoice>>,
) {
    suspend operator fun invoke() {
        val d = vpnManager.getDiagnostics()
        vpnLatencyState.value = d.latencyMs
        vpnEndpointState.value = d.endpoint
        vpnServerNameState.value = d.serverName
        // The text joins the tunnel flag and the raw status, so a connected tunnel with status
        // "UP" gives "Tunel activo | estado: UP".
        vpnDiagTextState.value =
            (if (d.connected) "Tunel activo" else "Tunel inactivo") + " | estado: " + d.status
        // A null or blank token skips the fetch and leaves the previous server list in place.
        state.accessToken?.takeIf { it.isNotBlank() }?.let { token ->
            vpnServersState.value = vpnManager.fetchServers(token)
        }
    }
}
