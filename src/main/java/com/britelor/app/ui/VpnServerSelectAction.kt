/*
 * Click handler that reports the chosen server to onSelectServer by its id only.
 */
package com.britelor.app.ui

import com.britelor.app.vpn.VpnManager

internal class VpnServerSelectAction(
    private val onSelectServer: (String) -> Unit,
    private val server: VpnManager.VpnServerChoice,
) : () -> Unit {
    override fun invoke() {
        onSelectServer(server.id)
    }
}
