/*
 * Holds the VPN screen's local state (enabled flag, latency, endpoint, server name, diagnostics
 * text, server list, chosen server, last refresh time) in remembered holders that the refresh
 * helpers fill in. The main button either disconnects at once or runs connect, first going through
 * the system VPN consent screen when the manager reports no permission and VpnService.prepare
 * returns an intent. connect runs in a coroutine: it attempts the connection, reads the enabled
 * flag, refreshes status, and calls the messaging and walkie recovery callbacks only when the flag
 * is true. The manager's status flow also drives the enabled flag, so the button label follows the
 * service.
 */
package com.britelor.app.ui

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britelor.app.model.AppUiState
import com.britelor.app.vpn.VpnManager
import kotlinx.coroutines.launch

/**
 * The VPN module: pick a server, connect (asking for the VPN permission first when needed) or
 * disconnect, and read status and diagnostics. After connecting, messaging and walkie recover.
 */
@Composable
internal fun VpnModule(
    context: Context,
    state: AppUiState,
    vpnManager: VpnManager,
    onOpenModule: (String) -> Unit,
    onRefreshSession: () -> Unit,
    onReconnectWalkie: () -> Unit,
    onSubscribeWalkieToSelected: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val status = vpnManager.status.collectAsState()
    // The enabled flag is read and written through .value by connect, the status effect and the
    // button.
    val vpnEnabled = remember { VpnEnabledInitializer() }
    val latency = remember { mutableStateOf(0L) }
    val endpoint = remember { mutableStateOf("") }
    val serverName = remember { mutableStateOf("") }
    val diagText = remember { mutableStateOf("") }
    val servers = remember { mutableStateOf<List<VpnManager.VpnServerChoice>>(emptyList()) }
    val selectedServerId = remember { mutableStateOf<String?>(null) }
    val refreshedAt = remember { mutableLongStateOf(0L) }
    // Both helpers are rebuilt on each recomposition but write into the same remembered holders,
    // so their results appear in the text below; only the status refresh is given the server list.
    val statusRefresh = HomeScreenVpnStatusRefresh(vpnManager, state, latency, endpoint, serverName, diagText, servers)
    val diagnosticsRefresh = HomeScreenVpnDiagnosticsRefresh(vpnManager, latency, endpoint, serverName)
    // An explicit selection wins, otherwise the first listed server; with no selection and servers
    // [a, b] this is a's id, and with an empty list it is null, which disables the main button
    // unless the VPN is already on.
    val serverId = selectedServerId.value ?: servers.value.firstOrNull()?.id

    // connect silently does nothing when there is no access token or no server id.
    val connect: () -> Unit = {
        val token = state.accessToken
        if (token != null && serverId != null) {
            scope.launch {
                // A failed attempt is caught and its message shown in diagText; the coroutine
                // carries on to refresh status.
                runCatching { HomeScreenVpnConnect(vpnManager, serverId, token, vpnEnabled).invoke() }
                    .onFailure { diagText.value = "No se pudo conectar: ${it.message ?: "error"}" }
                // The flag is read after the attempt, so recovery runs only when the connection
                // left it true.
                val connected = vpnEnabled.value
                // Refresh errors are swallowed so they cannot skip the recovery step below.
                runCatching { statusRefresh.invoke() }
                if (connected) {
                    recoverMessagingAndWalkieAfterVpnConnect(onRefreshSession, onReconnectWalkie, onSubscribeWalkieToSelected)
                }
            }
        }
    }
    // The consent screen's result decides: OK continues into connect, anything else only shows the
    // denial text.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) connect() else diagText.value = "Permiso de VPN denegado"
    }

    // Runs once per entry into the screen: syncs the flag with the manager's own connection check,
    // then loads status and servers.
    LaunchedEffect(Unit) {
        vpnEnabled.value = vpnManager.isConnected()
        runCatching { statusRefresh.invoke() }
    }
    // "connecting" keeps the button as it is; a settled status sets it.
    LaunchedEffect(status.value) {
        val currentStatus = status.value
        if (currentStatus == "connected") vpnEnabled.value = true
        if (currentStatus == "disconnected" || currentStatus.startsWith("error")) vpnEnabled.value = false
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ModuleHeader("VPN", "Volver a inicio") { onOpenModule("home") }
        Text("Estado: ${status.value}", color = FidelyInk, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
        if (diagText.value.isNotBlank()) MutedText(diagText.value)
        MutedText("Servidor: ${serverName.value.ifBlank { "-" }} | Endpoint: ${endpoint.value.ifBlank { "-" }} | Latencia: ${latency.value} ms")
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    if (vpnEnabled.value) {
                        // The flag is cleared immediately rather than waiting for a disconnected
                        // status to arrive.
                        vpnManager.disconnect()
                        vpnEnabled.value = false
                    } else if (!vpnManager.hasVpnPermission()) {
                        // prepare returns null when consent is already granted, in which case
                        // connect runs directly.
                        val request = VpnService.prepare(context)
                        if (request != null) permissionLauncher.launch(request) else connect()
                    } else {
                        connect()
                    }
                },
                enabled = vpnEnabled.value || serverId != null,
            ) {
                // The button content's RowScope is kept so the label can be invoked with it as
                // receiver.
                val rowScope = this
                with(VpnButtonLabel(vpnEnabled.value)) { rowScope.invoke() }
            }
            // The timestamp is set even when the refresh fails, because runCatching absorbs the
            // error.
            OutlinedButton(onClick = {
                scope.launch { runCatching { statusRefresh.invoke() }; refreshedAt.longValue = System.currentTimeMillis() }
            }) { Text("Actualizar estado") }
        }
        OutlinedButton(
            onClick = { scope.launch { runCatching { diagnosticsRefresh.invoke() }; refreshedAt.longValue = System.currentTimeMillis() } },
            modifier = Modifier.padding(horizontal = 16.dp),
        ) { Text("Diagnostico") }
        // Zero means no manual refresh has happened yet.
        if (refreshedAt.longValue > 0L) MutedText("Actualizado: ${formatMillis(refreshedAt.longValue)}")

        SectionHeader("Servidores", "Elige por donde sale tu trafico", servers.value.size.toString())
        if (servers.value.isEmpty()) MutedText("Sin servidores: toca Actualizar estado.")
        // One action object per server sets the selection and serves both the row click and its
        // radio button.
        servers.value.forEach { server ->
            val select = VpnServerSelectAction({ id -> selectedServerId.value = id }, server)
            Row(
                Modifier.fillMaxWidth().clickable(onClick = select).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Compared against the derived serverId, so the first server shows as selected
                // before any choice is made.
                RadioButton(selected = server.id == serverId, onClick = select)
                Column {
                    Text(server.name, color = FidelyInk, fontWeight = FontWeight.Bold)
                    Text("${server.country} | ${server.endpoint}", color = FidelyMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
