/*
 * Connects the VPN to one server: it records the server as preferred, provisions a profile with
 * the token, then connects.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import com.britelor.app.vpn.VpnManager

internal class HomeScreenVpnConnect(
    private val vpnManager: VpnManager,
    private val serverId: String,
    private val token: String,
    private val vpnEnabledState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        vpnManager.setPreferredServerId(serverId)
        val profile = vpnManager.provisionServer(token, serverId)
        // When provisioning returns no profile, nothing connects and the enabled flag is left as
        // it was, although the preference is already saved.
        if (profile != null) {
            vpnManager.connect(profile)
            vpnEnabledState.value = true
        }
    }
}
