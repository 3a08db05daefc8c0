package com.britelor.app.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress

/**
 * The tunnel. Started with a profile in its extras (or, when the system starts it for an
 * always-on VPN, with none: then the last stored profile), it configures the interface with
 * VpnService.Builder and establishes it. The backend defines no packet exchange with the
 * endpoint, so the interface is only held open; no packets are read or written here.
 */
class BritelorVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = intent?.let { profileFrom(it) } ?: VpnManager.storedProfile(this)
        if (profile == null) {
            // A start without a usable profile leaves a tunnel that is already up as it is.
            if (tunnel == null) {
                VpnManager.reportError("sin perfil VPN")
                stopSelf()
            }
            return START_NOT_STICKY
        }
        bringUp(profile)
        // The watchdog, not the system, restarts a dropped tunnel.
        return START_NOT_STICKY
    }

    private fun bringUp(profile: VpnManager.VpnProfile) {
        VpnManager.reportConnecting()
        tearDown()
        if (VpnService.prepare(this) != null) {
            VpnManager.reportError("sin permiso VPN")
            stopSelf()
            return
        }
        val address = parseCidr(profile.address)
        val dns = profile.dns.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        if (address == null || dns.isEmpty() || dns.any { parseNumeric(it) == null } || profile.mtu <= 0) {
            VpnManager.reportError("perfil VPN no valido")
            stopSelf()
            return
        }
        val established = try {
            Builder()
                .setSession(profile.serverName)
                .addAddress(address.first, address.second)
                .apply { dns.forEach { addDnsServer(it) } }
                .addRoute("0.0.0.0", 0)
                .setMtu(profile.mtu)
                // The app's own connections (backend, walkie, the endpoint probe) stay outside.
                .addDisallowedApplication(packageName)
                .establish()
        } catch (error: Throwable) {
            null
        }
        if (established == null) {
            VpnManager.reportError("no se pudo abrir el tunel VPN")
            stopSelf()
            return
        }
        tunnel = established
        VpnManager.reportConnected(profile)
    }

    private fun tearDown() {
        runCatching { tunnel?.close() }
        tunnel = null
    }

    override fun onRevoke() {
        // Another VPN took over or the user revoked the permission in the system settings.
        tearDown()
        VpnManager.reportStopped()
        super.onRevoke()
    }

    override fun onDestroy() {
        tearDown()
        VpnManager.reportStopped()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SERVER_ID = "com.britelor.app.vpn.SERVER_ID"
        private const val EXTRA_SERVER_NAME = "com.britelor.app.vpn.SERVER_NAME"
        private const val EXTRA_ENDPOINT = "com.britelor.app.vpn.ENDPOINT"
        private const val EXTRA_ADDRESS = "com.britelor.app.vpn.ADDRESS"
        private const val EXTRA_DNS = "com.britelor.app.vpn.DNS"
        private const val EXTRA_MTU = "com.britelor.app.vpn.MTU"

        internal fun connectIntent(context: Context, profile: VpnManager.VpnProfile): Intent =
            Intent(context, BritelorVpnService::class.java)
                .putExtra(EXTRA_SERVER_ID, profile.serverId)
                .putExtra(EXTRA_SERVER_NAME, profile.serverName)
                .putExtra(EXTRA_ENDPOINT, profile.endpoint)
                .putExtra(EXTRA_ADDRESS, profile.address)
                .putExtra(EXTRA_DNS, profile.dns)
                .putExtra(EXTRA_MTU, profile.mtu)

        private fun profileFrom(intent: Intent): VpnManager.VpnProfile? {
            val address = intent.getStringExtra(EXTRA_ADDRESS) ?: return null
            return VpnManager.VpnProfile(
                serverId = intent.getStringExtra(EXTRA_SERVER_ID).orEmpty(),
                serverName = intent.getStringExtra(EXTRA_SERVER_NAME).orEmpty(),
                endpoint = intent.getStringExtra(EXTRA_ENDPOINT).orEmpty(),
                address = address,
                dns = intent.getStringExtra(EXTRA_DNS).orEmpty(),
                mtu = intent.getIntExtra(EXTRA_MTU, 0),
            )
        }

        /** "10.77.0.2/32" -> ("10.77.0.2", 32); a missing prefix means a single address. */
        private fun parseCidr(cidr: String): Pair<String, Int>? {
            val host = cidr.substringBefore('/').trim()
            val parsed = parseNumeric(host) ?: return null
            val full = if (parsed.address.size == 4) 32 else 128
            val prefix = if ('/' in cidr) cidr.substringAfter('/').trim().toIntOrNull() ?: return null else full
            return if (prefix in 0..full) host to prefix else null
        }

        /** Numeric IPv4 or IPv6 literals only, so no name lookup ever happens here. */
        private fun parseNumeric(text: String): InetAddress? {
            val ipv4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""").matchEntire(text)
            val literal = when {
                ipv4 != null -> text.takeIf { ipv4.groupValues.drop(1).all { it.toInt() <= 255 } }
                ':' in text && text.all { it.isLetterOrDigit() || it == ':' || it == '.' } -> text
                else -> null
            } ?: return null
            return runCatching { InetAddress.getByName(literal) }.getOrNull()
        }
    }
}
