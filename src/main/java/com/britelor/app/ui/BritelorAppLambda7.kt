package com.britelor.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.britelor.app.data.local.AppPinStore
import com.britelor.app.model.AppUiState
import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Content for a padded layout slot. It shows the login screen when there is no access token, the
 * PIN unlock screen until unlocked, and the home screen after that.
 */
internal class BritelorAppLambda7(
    private val viewModel: AppViewModel, private val pinStore: AppPinStore,
    private val context: Context, private val uiState: State<AppUiState>,
    private val scope: CoroutineScope, private val appUnlocked: MutableState<Boolean>,
    private val lastBackPressedAt: MutableLongState, private val snackbars: SnackbarHostState,
    private val pinLockTimeoutMinutes: MutableLongState,
) : Function3<PaddingValues, Composer, Int, Unit> {
    override fun invoke(padding: PaddingValues, composer: Composer, changed: Int) {
        var changed = changed
        // Bits masked by 14 hold what is known about padding. If nothing is known, ask the
        // composer: 4 marks it changed and 2 marks it the same.
        if ((changed and 14) == 0) changed = changed or (if (composer.changed(padding)) 4 else 2)
        // The body is skipped only when the flags show nothing changed and the composer allows
        // skipping. Otherwise it runs again.
        if ((changed and 91) == 18 && composer.skipping) composer.skipToGroupEnd()
        else {
            // Trace events are emitted only while a trace is being recorded. The end call below
            // must pair with this start.
            if (isTraceInProgress()) traceEventStart(
                187446349,
                changed,
                -1,
                "com.britelor.app.ui.BritelorApp.<anonymous>.<anonymous> (BritelorApp.kt:130)",
            )
            // Every recomposition reads uiState again, so clearing the token returns to the login
            // screen.
            if (uiState.value.accessToken == null) {
                // Each branch has its own group key, so switching branches replaces the content
                // instead of reusing the other branch's slots.
                composer.startReplaceableGroup(72350187)
                LoginScreen(
                    state = uiState.value, modifier = Modifier.padding(paddingValues = padding),
                    onLoginEmailChange = com.britelor.app.ui.lambda1(viewModel),
                    onLoginPasswordChange = com.britelor.app.ui.lambda2(viewModel), onLoginSubmit =
                    com.britelor.app.ui.lambda3(scope = scope, viewModel),
                    composer = composer, changed = AppUiState.stable, mask1 = 0,
                )
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(72900127)
                composer.startReplaceableGroup(-2075863571)
                // The home screen stays hidden until the PIN unlock succeeds
                if (!appUnlocked.value) {
                    // hasPin() is read on each recomposition to choose between creating a PIN and
                    // entering one. Both callbacks get appUnlocked so they can change the screen.
                    AppUnlockScreen(
                        hasPin = pinStore.hasPin(), onCreatePin = com.britelor.app.ui.lambda4(pinStore, appUnlocked),
                        onUnlock = com.britelor.app.ui.lambda5(pinStore, appUnlocked),
                        composer = composer, changed = 0,
                    )
                    // Both open groups and the trace must be closed before the early return, or
                    // the start and end calls would be unbalanced.
                    composer.endReplaceableGroup()
                    composer.endReplaceableGroup()
                    if (isTraceInProgress()) traceEventEnd()
                    return
                }
                // Closes the inner group on the unlocked path, matching the close made before the
                // early return.
                composer.endReplaceableGroup()
                // Back is intercepted only on the home screen. This handler is not registered on
                // the login and unlock screens. It gets the last press time and the snackbar host.
                BackHandler(enabled = true, onBack = com.britelor.app.ui.lambda6(
                    viewModel, context = context, scope = scope, lastBackPressedAt = lastBackPressedAt,
                    snackbars = snackbars,
                ), composer = composer, changed = 6, mask1 = 0)
                // The timeout is held as a Long but passed as an Int, so values outside the Int
                // range are cut by toInt(). The timeout callback gets both the store and the state
                // holder.
                HomeScreen(
                    context = context, state = uiState.value,
                    modifier = Modifier.padding(paddingValues = padding),
                    onSectionSelected = com.britelor.app.ui.lambda7(viewModel),
                    onLogout = com.britelor.app.ui.lambda8(viewModel), onRefresh = com.britelor.app.ui.lambda9(viewModel),
                    onBootstrapProfiles =
                    com.britelor.app.ui.lambda10(viewModel), onCreateProfile = com.britelor.app.ui.lambda11(viewModel),
                    onSelectProfile = com.britelor.app.ui.lambda12(viewModel, scope = scope),
                    onSelectProfileCard = com.britelor.app.ui.lambda13(viewModel),
                    onEditProfile = com.britelor.app.ui.lambda14(scope = scope, viewModel),
                    onDeleteProfile = com.britelor.app.ui.lambda15(scope = scope, viewModel),
                    onAddProfileProductMain = com.britelor.app.ui.lambda16(scope = scope, viewModel),
                    onAddProfileProductPeripheral = com.britelor.app.ui.lambda17(scope = scope, viewModel),
                    onDeactivateProfileProduct = com.britelor.app.ui.lambda18(viewModel),
                    onSaveBattery = com.britelor.app.ui.lambda19(scope = scope, viewModel),
                    onSaveHearingPreset = com.britelor.app.ui.lambda20(scope = scope, viewModel),
                    onPairingDeviceChange = com.britelor.app.ui.lambda21(viewModel),
                    onPairingSerialChange = com.britelor.app.ui.lambda22(viewModel),
                    onPairingCodeChange = com.britelor.app.ui.lambda23(viewModel),
                    onPairingRequest = com.britelor.app.ui.lambda24(scope = scope, viewModel),
                    onPairingValidate = com.britelor.app.ui.lambda25(scope = scope, viewModel),
                    onClearPairing = com.britelor.app.ui.lambda26(viewModel),
                    onFitProfileChange = com.britelor.app.ui.lambda27(viewModel),
                    onFitDeviceChange = com.britelor.app.ui.lambda28(viewModel),
                    onFitSessionNumberChange = com.britelor.app.ui.lambda29(viewModel),
                    onFitScanDurationChange = com.britelor.app.ui.lambda30(viewModel),
                    onFitDevicePickerDismiss = com.britelor.app.ui.lambda31(viewModel),
                    onFitOpenDevicePicker = com.britelor.app.ui.lambda32(viewModel),
                    onFitDeviceSelectedFromScan = com.britelor.app.ui.lambda33(viewModel),
                    onFitScanNearby = com.britelor.app.ui.lambda34(scope = scope, viewModel),
                    onFitSubmitLog = com.britelor.app.ui.lambda35(scope = scope, viewModel),
                    onWalkieStartStream = com.britelor.app.ui.lambda36(scope = scope, viewModel),
                    onWalkieStopStream = com.britelor.app.ui.lambda37(scope = scope, viewModel),
                    onWalkieStartRecording = com.britelor.app.ui.lambda38(scope = scope, viewModel),
                    onWalkieStopRecording = com.britelor.app.ui.lambda39(viewModel),
                    onWalkieLog = com.britelor.app.ui.lambda40(scope = scope, viewModel),
                    onWalkiePlaybackUrlsChange = com.britelor.app.ui.lambda41(scope = scope, viewModel),
                    onWalkieClearPlaybackUrls = com.britelor.app.ui.lambda42(scope = scope, viewModel),
                    onWalkieFetchPlaybackUrls = com.britelor.app.ui.lambda43(scope = scope, viewModel),
                    onWalkieDeviceChange = com.britelor.app.ui.lambda44(viewModel),
                    onWalkieDurationChange = com.britelor.app.ui.lambda45(viewModel),
                    onWalkieLoadLogs = com.britelor.app.ui.lambda46(scope = scope, viewModel),
                    onClearSessionFeedback = com.britelor.app.ui.lambda47(viewModel),
                    onClearProductsFeedback = com.britelor.app.ui.lambda48(viewModel),
                    walkieConnectionStatus = uiState.value.walkieConnectionStatus,
                    labBackgroundDiagnostics = uiState.value.labBackgroundDiagnosticsEnabled,
                    onLabBackgroundDiagnosticsChange = com.britelor.app.ui.lambda49(viewModel),
                    pinLockTimeoutMinutes = pinLockTimeoutMinutes.longValue.toInt(),
                    onPinLockTimeoutChange =
                    com.britelor.app.ui.lambda50(pinStore, pinLockTimeoutMinutes),
                    onCrossDeviceRefresh = com.britelor.app.ui.lambda51(scope = scope, viewModel),
                    onCrossDeviceHearingStartSide = com.britelor.app.ui.lambda52(scope = scope, viewModel),
                    onCrossDeviceHearingSetReadiness = com.britelor.app.ui.lambda53(scope = scope, viewModel),
                    composer = composer,
                    changed = ((AppUiState.stable shl 3) or 8),
                    mask1 = 0, mask2 = 0,
                    mask3 = 0, mask4 = 0, mask5 = 0, mask6 = 0, mask7 = 0,
                )
                // Closes the outer group opened for the logged-in branch.
                composer.endReplaceableGroup()
            }
            // Pairs with the trace start when the body is not skipped and does not return early.
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
