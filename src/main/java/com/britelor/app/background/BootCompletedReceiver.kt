/*
 * Reacts to device boot by setting up background work again: it schedules sync, asks for an
 * immediate run, and may start the connection service and the VPN. The code wraps each optional
 * step in runCatching, so an exception in one step does not stop the steps after it.
 */
package com.britelor.app.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.britelor.app.data.local.SessionStore
import com.britelor.app.vpn.VpnManager

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ignores any other broadcast sent to this receiver.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        BackgroundSyncScheduler.schedule(context)
        BackgroundSyncScheduler.runNow(context)
        runCatching {
            // The connection service starts only when SessionStore returns a non-null session.
            if (SessionStore(context).load() != null) {
                BritelorConnectionService.start(context)
            }
        }
        // Reactivar la VPN tras el arranque si corresponde y hay permiso.
        runCatching {
            val vpnManager = VpnManager(context.applicationContext)
            // Reconnect and the watchdog run only when both checks return true.
            if (vpnManager.shouldAutoReconnect() && vpnManager.hasVpnPermission()) {
                vpnManager.tryAutoReconnect()
                vpnManager.startWatchdog()
            }
        }
    }
}
