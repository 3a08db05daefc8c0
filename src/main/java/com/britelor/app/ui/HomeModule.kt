/*
 * Builds the home screen as one scrolling LazyColumn: session header, an optional update banner,
 * the module launcher, the next-step hint, invitation pairing, conversation creation, search and
 * conversation rows, and finally security settings. Apart from the barcode scanner client in
 * PairingCard, nothing is held locally. Fields come from AppUiState, except pinLockTimeoutMinutes,
 * which is passed separately, and every action goes out through a callback. OpsNextStepCard picks
 * a single hint by checking state conditions in a fixed priority. AppLauncherGrid lays the fixed
 * tile list out in rows of three and leaves the home tile inert.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britelor.app.model.AppUiState
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/** The home module: session, update, launcher, next step, invitations, conversations, security. */
@Composable
internal fun HomeModule(
    context: Context,
    state: AppUiState,
    onOpenModule: (String) -> Unit,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    onSelectConversation: (String) -> Unit,
    onTogglePinnedConversation: (String) -> Unit,
    onToggleMutedConversation: (String) -> Unit,
    onConversationSearchChange: (String) -> Unit,
    onMemberUserIdChange: (String) -> Unit,
    onCreateConversation: () -> Unit,
    onInviteCodeChange: (String) -> Unit,
    onAcceptInvitation: () -> Unit,
    onAcceptInvitationCode: (String) -> Unit,
    onGenerateInvitation: () -> Unit,
    onClearInvitation: () -> Unit,
    onRotateE2eeKeys: () -> Unit,
    pinLockTimeoutMinutes: Int,
    onPinLockTimeoutChange: (Int) -> Unit,
) {
    // Filtered once per composition, and the same list feeds both the conversations header item
    // and the rows.
    val filtered = filterConversations(state)
    LazyColumn(modifier = Modifier.fillMaxSize().testTag("home_list")) {
        item { Column {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("FidelyOS", color = FidelyRed, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    Text("Sesion: " + (state.currentUser?.username ?: "-"), color = FidelyMuted, fontSize = 13.sp)
                }
                // Local copy so the null check can smart-cast the URL.
                val otaUrl = state.otaUrl
                // The header icon requires a non-null URL as well as the update flag.
                if (state.isUpdateAvailable && otaUrl != null) {
                    IconButton(onClick = HomeHeaderOtaInstall(context, otaUrl, state.otaSha256)) {
                        Icon(Icons.Filled.SystemUpdate, contentDescription = "Actualizar ahora", tint = FidelyRed)
                    }
                }
            }
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onRefresh) { Text("Actualizar sesion") }
                TextButton(onClick = onLogout) { Text("Cerrar sesion") }
            }
        } }
        // The banner depends on the flag alone and passes the possibly null URL and hash on to
        // InstallOtaAction.
        if (state.isUpdateAvailable) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                        .background(FidelySurfaceAlt, RoundedCornerShape(14.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Nueva version disponible: ${state.otaVersion ?: "-"}", color = FidelyInk, modifier = Modifier.weight(1f))
                    Button(onClick = InstallOtaAction(state.otaUrl, context, state.otaSha256)) { Text("Instalar actualizacion") }
                }
            }
        }
        item { AppLauncherGrid(onOpenModule) }
        item { HomeScreenOpsNextStepItem(state)(this) }
        item {
            HomeScreenPairingItem(
                context, state, onInviteCodeChange, onAcceptInvitation, onAcceptInvitationCode,
                onGenerateInvitation, onClearInvitation,
            )(this)
        }
        item { Column {
            SectionHeader("Nueva conversacion", "Por ID o usuario del miembro", "E2EE")
            SecureTextField(value = state.newMemberUserId, onValueChange = onMemberUserIdChange, label = "ID del miembro")
            // Creation is blocked while loading or while the member id is blank.
            Button(
                onClick = onCreateConversation,
                enabled = !state.loading && state.newMemberUserId.isNotBlank(),
                modifier = Modifier.padding(horizontal = 16.dp),
            ) { Text("Crear conversacion") }
        } }
        item { HomeScreenConversationSearchItem(state, onConversationSearchChange)(this) }
        item { HomeScreenConversationsHeaderItem(filtered)(this) }
        // Shown whenever the filtered list is empty, whatever the reason.
        if (filtered.isEmpty()) {
            item { MutedText("Sin conversaciones todavia.") }
        }
        // Rows are keyed by conversation id so Compose keeps each row's state when the order
        // changes. LazyColumn keys must be unique, so two entries with the same id would throw.
        items(count = filtered.size, key = { index -> filtered[index].conversation.id }) { index ->
            HomeConversationItem(
                filtered, index, state, onSelectConversation, onTogglePinnedConversation, onToggleMutedConversation,
            )
        }
        item { Column {
            // The section badge shows the current timeout, for example "5 min".
            SectionHeader("Seguridad", "Claves E2EE y bloqueo", "${pinLockTimeoutMinutes} min")
            MutedText("Tu huella: " + (state.keyFingerprint ?: "pendiente"))
            OutlinedButton(onClick = onRotateE2eeKeys, modifier = Modifier.padding(horizontal = 16.dp)) {
                Text("Rotar claves E2EE")
            }
            MutedText("Bloqueo con PIN tras inactividad")
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip is selected only for its exact value, so a timeout other than 1, 5 or
                // 15 leaves all three chips unselected.
                FilterChip(
                    selected = pinLockTimeoutMinutes == 1,
                    onClick = PinLockTimeoutOneMinute(onPinLockTimeoutChange),
                    label = { Text("1 min") },
                )
                FilterChip(
                    selected = pinLockTimeoutMinutes == 5,
                    onClick = PinLockTimeoutFiveMinutes(onPinLockTimeoutChange),
                    label = { Text("5 min") },
                )
                FilterChip(
                    selected = pinLockTimeoutMinutes == 15,
                    onClick = PinLockTimeoutFifteenMinutes(onPinLockTimeoutChange),
                    label = { Text("15 min") },
                )
            }
            // The padded Spacer adds space below the last section.
            Spacer(Modifier.padding(8.dp))
        } }
    }
}

/**
 * One launcher entry: key is the value handed to onOpenModule, and label and icon are what the
 * tile displays.
 */
private class LauncherTile(val key: String, val label: String, val icon: ImageVector)

/**
 * Six tiles in display order. chunked(3) turns them into two full rows; a seventh tile would get a
 * row of its own at full width, because each tile has weight 1f.
 */
private val launcherTiles = listOf(
    LauncherTile("home", "Inicio", Icons.Filled.Home),
    LauncherTile("chat", "Chats", Icons.AutoMirrored.Filled.Chat),
    LauncherTile("walkie", "Walkie", Icons.Filled.WifiTethering),
    LauncherTile("vault", "Vault", Icons.Filled.Lock),
    LauncherTile("vpn", "VPN", Icons.Filled.VpnKey),
    LauncherTile("lab", "Lab", Icons.Filled.Science),
)

/** Module tiles, three per row; the home tile is where the user already is. */
@Composable
private fun AppLauncherGrid(onOpenModule: (String) -> Unit) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        launcherTiles.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { tile ->
                    val onClick: () -> Unit = if (tile.key == "home") AppLauncherGridItemsNoOp else ({ onOpenModule(tile.key) })
                    // Equal weights split each row evenly among its tiles.
                    Column(
                        modifier = Modifier.weight(1f)
                            .background(FidelySurface, RoundedCornerShape(14.dp))
                            .clickable(onClick = onClick)
                            .padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // No content description is set, because the label Text below already
                        // names the tile.
                        Icon(tile.icon, contentDescription = null, tint = FidelyRed)
                        Text(tile.label, color = FidelyInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** The one thing the user should do next, read from the state. */
@Composable
internal fun OpsNextStepCard(state: AppUiState) {
    // The first true branch wins, so later hints appear only once earlier conditions are resolved.
    // For example, with a fingerprint, at least one conversation and 3 queued messages, the queue
    // hint shows even if no peer is verified.
    val step = when {
        state.keyFingerprint == null -> "Tus claves E2EE no estan publicadas: actualiza la sesion."
        state.conversationItems.isEmpty() -> "Crea tu primer chat: genera una invitacion o acepta un codigo."
        state.pendingQueueCount > 0 -> "Hay ${state.pendingQueueCount} mensajes en cola: se enviaran al volver la conexion."
        state.verifiedPeerIds.isEmpty() -> "Verifica el codigo de seguridad de tus contactos."
        !state.walkieRealtimeConnected -> "Conecta el walkie y elige un canal."
        else -> "Todo listo: canales cifrados activos."
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .background(FidelySurfaceAlt, RoundedCornerShape(14.dp)).padding(12.dp),
    ) {
        Text("Siguiente paso", color = FidelyRed, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        Text(step, color = FidelyInk)
    }
}

/** Accept an invitation by code or QR, or generate one and show it. */
@Composable
internal fun PairingCard(
    context: Context,
    state: AppUiState,
    onInviteCodeChange: (String) -> Unit,
    onAcceptInvitation: () -> Unit,
    onAcceptInvitationCode: (String) -> Unit,
    onGenerateInvitation: () -> Unit,
    onClearInvitation: () -> Unit,
) {
    // The scanner client is created once per context and reused across recompositions.
    val scanner = remember(context) { GmsBarcodeScanning.getClient(context) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        SectionHeader("Invitaciones", "Conecta con un codigo o un QR", "QR")
        SecureTextField(value = state.inviteCode, onValueChange = onInviteCodeChange, label = "Codigo de invitacion")
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Accepting uses the typed code, which must be non-blank, and is blocked while
            // loading.
            Button(onClick = onAcceptInvitation, enabled = !state.loading && state.inviteCode.isNotBlank()) {
                Text("Aceptar invitacion")
            }
            // The scan starter receives both the code setter and the direct accept callback, plus
            // the context.
            OutlinedButton(onClick = PairingScanStarter(scanner, onInviteCodeChange, onAcceptInvitationCode, context)) {
                Text("Escanear QR")
            }
        }
        OutlinedButton(
            onClick = onGenerateInvitation,
            enabled = !state.loading,
            modifier = Modifier.padding(horizontal = 16.dp),
        ) { Text("Generar invitacion") }
        // The generated-invitation block appears only while state holds one, and it receives
        // onClearInvitation.
        state.generatedInvitation?.let { invite ->
            PairingCardContent(invite, context, onClearInvitation)
        }
    }
}
