/*
 * Routes the unlocked app to one module at a time by a string key held in saveable state, so the
 * chosen module survives configuration changes. Every module receives onOpenModule, which only
 * rewrites that key. The routing when forwards the other callbacks unchanged, except home's
 * conversation selection, which also switches to the chat module. A LaunchedEffect outside the
 * routing plays any pending PTT payload, whichever module is showing, and then reports it
 * consumed. moduleTitle maps known keys to titles and returns any other key unchanged; the
 * VpnManager default is remembered per context.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.britelor.app.model.AppUiState
import com.britelor.app.vpn.VpnManager

/** Titles of the module keys; the chat menu's keys have no module yet. */
internal fun moduleTitle(key: String): String = when (key) {
    "home" -> "Inicio"
    "chat" -> "Chats"
    "walkie" -> "Walkie"
    "vault" -> "Vault"
    "vpn" -> "VPN"
    "lab" -> "Lab"
    "chat.media_gallery" -> "Galeria multimedia"
    "companion.location" -> "Ubicacion compartida"
    "safety.security" -> "Centro de seguridad"
    "safety.trust" -> "Confianza"
    "settings.privacy_controls" -> "Controles de privacidad"
    else -> key
}

/**
 * The unlocked app: one module at a time, chosen by key (home first). The pending PTT auto-play
 * is played here, whichever module is open.
 */
@Composable
fun HomeScreen(
    context: Context,
    state: AppUiState,
    modifier: Modifier = Modifier,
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
    onNavigateBack: () -> Unit,
    onDraftMessageChange: (String) -> Unit,
    onSendMessage: () -> Unit,
    onSetReplyPreview: (String?) -> Unit,
    onUpdateContactAlias: (String, String) -> Unit,
    onVerifyPeerFingerprint: (String, String) -> Unit,
    onReTrustPeer: () -> Unit,
    onRotateE2eeKeys: () -> Unit,
    onSyncWalkieChannels: () -> Unit,
    onSelectWalkieChannel: (String) -> Unit,
    onCreateWalkieChannel: (String) -> Unit,
    onJoinWalkieChannel: (String) -> Unit,
    onLeaveWalkieChannel: (String) -> Unit,
    onDeleteWalkieChannel: (String) -> Unit,
    onReconnectWalkie: () -> Unit,
    onSubscribeWalkieToSelected: () -> Unit,
    onStartWalkieTransmission: () -> String?,
    onSendWalkieChunk: (ByteArray) -> Unit,
    onEndWalkieTransmission: () -> Unit,
    onWalkiePlaybackGainChange: (Float) -> Unit,
    onWalkieAlertSoundChange: (Boolean) -> Unit,
    onWalkieAutoPlayChange: (Boolean) -> Unit,
    onWalkieTargetConversationChange: (String) -> Unit,
    onSendPttAudio: (ByteArray) -> Unit,
    onConsumePendingAutoPlayPtt: () -> Unit,
    onRunLabQuickTest: () -> Unit,
    onRunLabFullAudit: () -> Unit,
    onRunLab2EndToEnd: () -> Unit,
    onRunLabWalkieTest: () -> Unit,
    onForceFlush: () -> Unit,
    onRefreshBackgroundSyncStatus: () -> Unit,
    onClearLabReport: () -> Unit,
    walkieConnectionStatus: String,
    labBackgroundDiagnostics: Boolean,
    onLabBackgroundDiagnosticsChange: (Boolean) -> Unit,
    pinLockTimeoutMinutes: Int,
    onPinLockTimeoutChange: (Int) -> Unit,
    vpnManager: VpnManager = remember(context) { VpnManager(context) },
) {
    // SelectedModuleInitializer supplies the first key, and rememberSaveable keeps the current key
    // across configuration changes.
    val selectedModule = rememberSaveable(init = SelectedModuleInitializer)
    // Opening a module only overwrites the key. No back stack is kept, so the previous module is
    // forgotten.
    val onOpenModule: (String) -> Unit = { key -> selectedModule.value = key }

    // Each pending payload is played once, then cleared in the view model.
    LaunchedEffect(state.pendingAutoPlayPttPayload) {
        // The effect is keyed on the payload, so it reruns whenever a new payload is set. A null
        // payload ends it at once, which is also what happens after consumption clears the
        // payload.
        val payload = state.pendingAutoPlayPttPayload ?: return@LaunchedEffect
        playPttPayload(context, payload)
        // Consumption is reported only after playPttPayload has returned, never before playback.
        onConsumePendingAutoPlayPtt()
    }

    Column(modifier.fillMaxSize()) {
        // Only home's onSelectConversation is wrapped to also open "chat"; the chat module gets
        // the plain callback because it is already on screen. Any key not listed, such as
        // "safety.trust", reaches the else branch.
        when (val key = selectedModule.value) {
            "home" -> HomeModule(
                context = context, state = state, onOpenModule = onOpenModule, onLogout = onLogout,
                onRefresh = onRefresh,
                onSelectConversation = { id -> onSelectConversation(id); onOpenModule("chat") },
                onTogglePinnedConversation = onTogglePinnedConversation,
                onToggleMutedConversation = onToggleMutedConversation,
                onConversationSearchChange = onConversationSearchChange,
                onMemberUserIdChange = onMemberUserIdChange, onCreateConversation = onCreateConversation,
                onInviteCodeChange = onInviteCodeChange, onAcceptInvitation = onAcceptInvitation,
                onAcceptInvitationCode = onAcceptInvitationCode, onGenerateInvitation = onGenerateInvitation,
                onClearInvitation = onClearInvitation, onRotateE2eeKeys = onRotateE2eeKeys,
                pinLockTimeoutMinutes = pinLockTimeoutMinutes, onPinLockTimeoutChange = onPinLockTimeoutChange,
            )
            "chat" -> ChatModuleLayout(
                context = context, state = state, onOpenModule = onOpenModule,
                onSelectConversation = onSelectConversation,
                onTogglePinnedConversation = onTogglePinnedConversation,
                onToggleMutedConversation = onToggleMutedConversation,
                onConversationSearchChange = onConversationSearchChange, onNavigateBack = onNavigateBack,
                onDraftMessageChange = onDraftMessageChange, onSendMessage = onSendMessage,
                onSetReplyPreview = onSetReplyPreview, onUpdateContactAlias = onUpdateContactAlias,
                onVerifyPeerFingerprint = onVerifyPeerFingerprint, onReTrustPeer = onReTrustPeer,
            )
            "walkie" -> WalkieModule(
                context = context, state = state, onOpenModule = onOpenModule,
                walkieConnectionStatus = walkieConnectionStatus,
                onSyncWalkieChannels = onSyncWalkieChannels, onSelectWalkieChannel = onSelectWalkieChannel,
                onCreateWalkieChannel = onCreateWalkieChannel, onJoinWalkieChannel = onJoinWalkieChannel,
                onLeaveWalkieChannel = onLeaveWalkieChannel, onDeleteWalkieChannel = onDeleteWalkieChannel,
                onReconnectWalkie = onReconnectWalkie, onSubscribeWalkieToSelected = onSubscribeWalkieToSelected,
                onStartWalkieTransmission = onStartWalkieTransmission, onSendWalkieChunk = onSendWalkieChunk,
                onEndWalkieTransmission = onEndWalkieTransmission,
                onWalkiePlaybackGainChange = onWalkiePlaybackGainChange,
                onWalkieAlertSoundChange = onWalkieAlertSoundChange, onWalkieAutoPlayChange = onWalkieAutoPlayChange,
                onWalkieTargetConversationChange = onWalkieTargetConversationChange, onSendPttAudio = onSendPttAudio,
            )
            "vault" -> VaultModule(context = context, onOpenModule = onOpenModule)
            "vpn" -> VpnModule(
                context = context, state = state, vpnManager = vpnManager, onOpenModule = onOpenModule,
                onRefreshSession = onRefresh, onReconnectWalkie = onReconnectWalkie,
                onSubscribeWalkieToSelected = onSubscribeWalkieToSelected,
            )
            "lab" -> LabModule(
                context = context, state = state, onOpenModule = onOpenModule,
                onRunLabQuickTest = onRunLabQuickTest, onRunLabFullAudit = onRunLabFullAudit,
                onRunLab2EndToEnd = onRunLab2EndToEnd, onRunLabWalkieTest = onRunLabWalkieTest,
                onForceFlush = onForceFlush, onRefreshBackgroundSyncStatus = onRefreshBackgroundSyncStatus,
                onClearLabReport = onClearLabReport, labBackgroundDiagnostics = labBackgroundDiagnostics,
                onLabBackgroundDiagnosticsChange = onLabBackgroundDiagnosticsChange,
            )
            // The chat menu's modules have no screen of their own yet: their title and the "proximo bloque" line.
            else -> {
                // Back from a placeholder always goes to the chat module, not home. Example:
                // "safety.trust" gets the title "Confianza", while an unrecognised "xyz" falls
                // back to the key itself, "xyz".
                ModuleHeader(moduleTitle(key), "Volver al chat") { onOpenModule("chat") }
                MutedText("${moduleTitle(key)}: proximo bloque")
            }
        }
    }
}
