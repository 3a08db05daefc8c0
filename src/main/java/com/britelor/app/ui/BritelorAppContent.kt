/*
 * Chooses which top-level screen to compose from the current UI state. A login screen shows while
 * no access token exists, then a PIN unlock screen until the unlocked flag is true, and after that
 * the home screen with a system back handler. Each screen callback is a small action object built
 * around the injected view model, PIN store, context or coroutine scope. The unlocked flag, last
 * back-press timestamp and lock timeout are state holders owned by the caller and handed to those
 * actions. Reading them here makes this composable recompose when the actions change them.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.britelor.app.data.local.AppPinStore
import com.britelor.app.model.AppUiState
import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every field is injected, and the mutable holders are shared with
 * whoever created them, so writes elsewhere show up here.
 */
internal class BritelorAppContent(
    private val viewModel: AppViewModel, private val pinStore: AppPinStore,
    private val context: Context, private val uiState: State<AppUiState>,
    private val scope: CoroutineScope, private val appUnlocked: MutableState<Boolean>,
    private val lastBackPressedAt: MutableLongState, private val snackbars: SnackbarHostState,
    private val pinLockTimeoutMinutes: MutableLongState,
) {
    /**
     * Takes the surrounding content padding and applies it to the login and home screens; the
     * unlock screen is composed without any padding modifier.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The token check comes first, so a missing token shows login even if appUnlocked is still
        // true. Each read of uiState.value also subscribes this composable to the state.
        if (uiState.value.accessToken == null) {
            // Username and password updates only need the view model. The submit launcher also
            // gets the coroutine scope so it can start work outside composition.
            LoginScreen(
                state = uiState.value, modifier = Modifier.padding(paddingValues = padding),
                onUsernameChange = UpdateUsernameRef(viewModel),
                onLoginPasswordChange = UpdatePasswordAction(viewModel), onLoginSubmit =
                LoginLauncher(scope = scope, viewModel),
            )
        } else {
            // The home screen stays hidden until the PIN unlock succeeds
            if (!appUnlocked.value) {
                // hasPin is queried from the store every time this branch recomposes rather than
                // cached. PinSaver and PinVerifier both get the same appUnlocked holder that this
                // branch reads.
                AppUnlockScreen(
                    hasPin = pinStore.hasPin(), onCreatePin = PinSaver(pinStore, appUnlocked),
                    onUnlock = PinVerifier(pinStore, appUnlocked),
                )
                // Returning here keeps BackHandler and HomeScreen out of composition while locked.
                // Without it, the home screen would be composed alongside the unlock screen.
                return
            }
            // Back handling is registered only on the unlocked home path and is always enabled, so
            // system back goes to BackPressHandler. lastBackPressedAt lives in caller-owned state,
            // so its value survives the new handler instance built on each recomposition.
            BackHandler(enabled = true, onBack = BackPressHandler(
                viewModel, context = context, scope = scope, lastBackPressedAt = lastBackPressedAt,
                snackbars = snackbars,
            ))
            // A fresh action object is built for every callback on each recomposition; actions
            // that launch work get the scope, and the rest get only the view model. The timeout
            // long is narrowed with toInt, so 5L becomes 5, and values outside the Int range keep
            // only their low 32 bits.
            HomeScreen(
                context = context, state = uiState.value,
                modifier = Modifier.padding(paddingValues = padding),
                onLogout = LogoutAction(scope = scope, viewModel),
                onRefresh = RefreshSessionAction(scope = scope, viewModel),
                onSelectConversation = SelectConversationAction(viewModel, scope = scope),
                onTogglePinnedConversation = TogglePinnedConversationAction(viewModel),
                onToggleMutedConversation = ToggleMutedConversationAction(viewModel),
                onConversationSearchChange = ConversationSearchUpdater(viewModel),
                onMemberUserIdChange = MemberUserIdUpdater(viewModel),
                onCreateConversation = CreateConversationAction(scope = scope, viewModel),
                onInviteCodeChange = InviteCodeRef(viewModel),
                onAcceptInvitation = LaunchInvitationAction(scope = scope, viewModel),
                onAcceptInvitationCode = AcceptInvitationAction(scope = scope, viewModel),
                onGenerateInvitation = GenerateInvitationAction(scope = scope, viewModel),
                onClearInvitation = ClearInvitationAction(viewModel),
                onNavigateBack = NavigateBackRef(viewModel),
                onDraftMessageChange = DraftMessageUpdater(viewModel),
                onSendMessage = SendMessageAction(scope = scope, viewModel),
                onSetReplyPreview = ReplyPreviewRef(viewModel),
                onUpdateContactAlias = ContactAliasUpdater(viewModel),
                onVerifyPeerFingerprint = VerifyPeerFingerprintLauncher(scope = scope, viewModel),
                onReTrustPeer = ReTrustPeerAction(scope = scope, viewModel),
                onRotateE2eeKeys = RotateE2eeKeysAction(scope = scope, viewModel),
                onSyncWalkieChannels = WalkieChannelSyncer(scope = scope, viewModel),
                onSelectWalkieChannel = WalkieChannelSelector(viewModel),
                onCreateWalkieChannel = WalkieChannelCreator(scope = scope, viewModel),
                onJoinWalkieChannel = WalkieChannelJoiner(scope = scope, viewModel),
                onLeaveWalkieChannel = WalkieChannelLeaver(scope = scope, viewModel),
                onDeleteWalkieChannel = WalkieChannelDeleter(scope = scope, viewModel),
                onReconnectWalkie = ReconnectWalkieAction(viewModel),
                onSubscribeWalkieToSelected = SubscribeWalkieAction(viewModel),
                onStartWalkieTransmission = StartWalkieTransmissionAction(viewModel),
                onSendWalkieChunk = SendWalkieChunkAction(viewModel),
                onEndWalkieTransmission = EndWalkieTransmissionAction(viewModel),
                onWalkiePlaybackGainChange = WalkiePlaybackGainUpdater(viewModel),
                onWalkieAlertSoundChange = WalkieAlertSoundUpdater(viewModel),
                onWalkieAutoPlayChange = WalkieAutoPlayEnabledUpdater(viewModel),
                onWalkieTargetConversationChange = WalkieTargetConversationUpdater(viewModel),
                onSendPttAudio = SendPttAudioAction(scope = scope, viewModel),
                onConsumePendingAutoPlayPtt = PendingAutoPlayPttConsumer(viewModel),
                onRunLabQuickTest = LabQuickTestRunner(scope = scope, viewModel),
                onRunLabFullAudit = LabFullAuditRunner(scope = scope, viewModel),
                onRunLab2EndToEnd = LabEndToEndRunner(scope = scope, viewModel),
                onRunLabWalkieTest = LabWalkieTestRunner(scope = scope, viewModel),
                onForceFlush = ForceFlushRunner(scope = scope, viewModel),
                onRefreshBackgroundSyncStatus = RefreshBackgroundSyncStatusAction(viewModel),
                onClearLabReport = ClearLabReportAction(viewModel),
                walkieConnectionStatus = uiState.value.walkieConnectionStatus,
                labBackgroundDiagnostics = uiState.value.labBackgroundDiagnosticsEnabled,
                onLabBackgroundDiagnosticsChange = LabDiagnosticsSetter(viewModel),
                pinLockTimeoutMinutes = pinLockTimeoutMinutes.longValue.toInt(),
                onPinLockTimeoutChange = PinLockTimeoutSetter(pinStore, pinLockTimeoutMinutes),
            )
        }
    }
}
