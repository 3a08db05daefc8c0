package com.britelor.app.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.britelor.app.api.ApiFactory
import com.britelor.app.data.local.SessionStore
import com.google.gson.Gson
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's side of the VPN: server list and provisioning from the backend, the user's preferred
 * server and the last connected profile in private SharedPreferences, and BritelorVpnService,
 * which owns the tunnel, started and stopped. The status is process-wide, so every instance (the
 * screen's, the view model's, the boot receiver's) reads the same value.
 */
class VpnManager(context: Context) {
    data class VpnServerChoice(val id: String, val name: String, val country: String, val endpoint: String)

    data class VpnProfile(
        val serverId: String,
        val serverName: String,
        val endpoint: String,
        val address: String,
        val dns: String,
        val mtu: Int,
    )

    data class VpnDiagnostics(
        val latencyMs: Long,
        val endpoint: String,
        val serverName: String,
        val connected: Boolean,
        val status: String,
    )

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // The VPN calls carry no Authorization parameter: ApiFactory's interceptor authorizes them
    // with the stored session, the same session whose access token the callers pass in.
    private val api by lazy {
        ApiFactory.create(ApiFactory.baseUrl("https://backend.example/api/v1/"), SessionStore(appContext))
    }

    /** "disconnected", "connecting", "connected" or "error: <reason>". */
    val status: StateFlow<String> = statusFlow.asStateFlow()

    fun isConnected(): Boolean = statusFlow.value == CONNECTED

    /**
     * Stores the profile as the last connected one and clears an earlier user disconnect, then
     * starts the service; the service moves the status on to connected or an error.
     */
    fun connect(profile: VpnProfile) {
        prefs.edit()
            .putString(KEY_LAST_PROFILE, gson.toJson(profile))
            .putBoolean(KEY_USER_DISCONNECTED, false)
            .apply()
        statusFlow.value = CONNECTING
        try {
            appContext.startService(BritelorVpnService.connectIntent(appContext, profile))
        } catch (error: Exception) {
            // For example a background start the system does not allow.
            reportError(error.message ?: error.javaClass.simpleName)
        }
    }

    /**
     * Marks the disconnect as the user's (no auto reconnect until the next connect), ends the
     * watchdog and stops the service. The status turns disconnected at once, so a caller reading
     * isConnected() right after sees it.
     */
    fun disconnect() {
        prefs.edit().putBoolean(KEY_USER_DISCONNECTED, true).apply()
        synchronized(Companion) {
            watchdog?.cancel()
            watchdog = null
        }
        runCatching { appContext.stopService(Intent(appContext, BritelorVpnService::class.java)) }
        activeProfile = null
        statusFlow.value = DISCONNECTED
    }

    /** Null when the backend refuses (unknown server, no session) or can't be reached. */
    suspend fun provisionServer(token: String, serverId: String): VpnProfile? {
        if (token.isBlank()) return null
        return try {
            val provisioned = api.provisionVpnServer(serverId)
            VpnProfile(
                provisioned.serverId, provisioned.serverName, provisioned.endpoint,
                provisioned.address, provisioned.dns, provisioned.mtu,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    /**
     * The backend's list, kept for diagnostics; when the backend can't be asked, the last list it
     * gave (empty if none).
     */
    suspend fun fetchServers(token: String): List<VpnServerChoice> {
        if (token.isBlank()) return cachedServers()
        val servers = try {
            api.listVpnServers().items.map { VpnServerChoice(it.id, it.name, it.country, it.endpoint) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return cachedServers()
        }
        prefs.edit().putString(KEY_SERVERS, gson.toJson(servers)).apply()
        return servers
    }

    fun setPreferredServerId(id: String) {
        prefs.edit().putString(KEY_PREFERRED_SERVER, id).apply()
    }

    /**
     * Latency is the TCP connect time to the endpoint of the tunnel that is up, else of the
     * preferred server; -1 when there is no such endpoint or it does not answer.
     */
    suspend fun getDiagnostics(): VpnDiagnostics {
        val current = statusFlow.value
        val connected = current == CONNECTED
        val target = activeProfile?.takeIf { connected }?.let { it.endpoint to it.serverName }
            ?: preferredTarget()
        val latency = target?.let { withContext(Dispatchers.IO) { measureConnectMs(it.first) } } ?: -1L
        return VpnDiagnostics(
            latencyMs = latency,
            endpoint = target?.first.orEmpty(),
            serverName = target?.second.orEmpty(),
            connected = connected,
            status = current,
        )
    }

    fun hasVpnPermission(): Boolean = runCatching { VpnService.prepare(appContext) == null }.getOrDefault(false)

    fun shouldAutoReconnect(): Boolean =
        prefs.getString(KEY_PREFERRED_SERVER, null) != null &&
            storedProfile(appContext) != null &&
            !prefs.getBoolean(KEY_USER_DISCONNECTED, false)

    /**
     * Connects the last stored profile unless a tunnel is already up or coming up. It does not
     * look at the user-disconnect mark: the boot receiver and the watchdog check
     * shouldAutoReconnect() first, and a remote "vpn_reconnect" command means to reconnect.
     */
    fun tryAutoReconnect() {
        val profile = storedProfile(appContext) ?: return
        val current = statusFlow.value
        if (current == CONNECTED || current == CONNECTING) return
        connect(profile)
    }

    /**
     * One watchdog per process: every 30 s it reconnects the stored profile when the tunnel is
     * down or failed, and ends once auto reconnect no longer applies (the user disconnected).
     */
    fun startWatchdog() {
        synchronized(Companion) {
            if (watchdog?.isActive == true) return
            watchdog = watchdogScope.launch {
                while (isActive) {
                    delay(WATCHDOG_PERIOD_MS)
                    if (!shouldAutoReconnect()) break
                    if (hasVpnPermission()) runCatching { tryAutoReconnect() }
                }
            }
        }
    }

    private fun preferredTarget(): Pair<String, String>? {
        val preferred = prefs.getString(KEY_PREFERRED_SERVER, null) ?: return null
        storedProfile(appContext)?.takeIf { it.serverId == preferred }?.let { return it.endpoint to it.serverName }
        return cachedServers().firstOrNull { it.id == preferred }?.let { it.endpoint to it.name }
    }

    private fun cachedServers(): List<VpnServerChoice> {
        val json = prefs.getString(KEY_SERVERS, null) ?: return emptyList()
        return runCatching { gson.fromJson(json, Array<VpnServerChoice>::class.java).toList() }.getOrDefault(emptyList())
    }

    companion object {
        private const val PREFS_NAME = "britelor_vpn"
        private const val KEY_PREFERRED_SERVER = "preferred_server_id"
        private const val KEY_LAST_PROFILE = "last_profile"
        private const val KEY_USER_DISCONNECTED = "user_disconnected"
        private const val KEY_SERVERS = "servers"
        private const val DISCONNECTED = "disconnected"
        private const val CONNECTING = "connecting"
        private const val CONNECTED = "connected"
        private const val PROBE_TIMEOUT_MS = 3_000
        private const val WATCHDOG_PERIOD_MS = 30_000L

        private val gson = Gson()
        private val statusFlow = MutableStateFlow(DISCONNECTED)
        private val watchdogScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        private var watchdog: Job? = null

        /** The profile of the tunnel that is up, set by the service. */
        @Volatile
        private var activeProfile: VpnProfile? = null

        internal fun reportConnecting() {
            statusFlow.value = CONNECTING
        }

        internal fun reportConnected(profile: VpnProfile) {
            activeProfile = profile
            statusFlow.value = CONNECTED
        }

        internal fun reportError(reason: String) {
            activeProfile = null
            statusFlow.value = "error: $reason"
        }

        /** The service ended: an error stays shown, anything else reads as disconnected. */
        internal fun reportStopped() {
            activeProfile = null
            if (!statusFlow.value.startsWith("error")) statusFlow.value = DISCONNECTED
        }

        /** The last connected profile; null when none is stored or the stored one is damaged. */
        internal fun storedProfile(context: Context): VpnProfile? {
            val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_PROFILE, null) ?: return null
            val profile = runCatching { gson.fromJson(json, VpnProfile::class.java) }.getOrNull() ?: return null
            // Gson leaves absent fields null even where Kotlin says non-null.
            val fields: List<String?> = listOf(profile.serverId, profile.endpoint, profile.address, profile.dns)
            return profile.takeIf { fields.none { it.isNullOrBlank() } }
        }

        /** TCP connect time to "host:port" (IPv6 as "[addr]:port"), or -1. */
        private fun measureConnectMs(endpoint: String): Long {
            val colon = endpoint.lastIndexOf(':')
            if (colon <= 0) return -1L
            val host = endpoint.substring(0, colon).removePrefix("[").removeSuffix("]")
            val port = endpoint.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return -1L
            return try {
                // Resolved before the clock starts, so only the connect is timed.
                val address = InetSocketAddress(host, port)
                if (address.isUnresolved) return -1L
                Socket().use { socket ->
                    val start = System.nanoTime()
                    socket.connect(address, PROBE_TIMEOUT_MS)
                    (System.nanoTime() - start) / 1_000_000L
                }
            } catch (error: Exception) {
                -1L
            }
        }
    }
}
