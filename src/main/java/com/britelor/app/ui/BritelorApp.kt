package com.britelor.app.ui

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.britelor.app.data.local.AppPinStore
import com.britelor.app.viewmodel.AppViewModel

/**
 * The app's root: login, PIN lock and home inside one Scaffold, plus the effects that follow the
 * session (connection service, network callback, lifecycle re-lock, error snackbars) and the
 * invitation that arrives by deep link.
 */
@Composable
fun BritelorApp(viewModel: AppViewModel, incomingInviteCode: String?, onInviteCodeConsumed: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val uiState = viewModel.uiState.collectAsState()
    val pinStore = remember { AppPinStore(context) }
    val snackbars = remember { SnackbarHostState() }
    val appUnlocked = rememberSaveable(init = AppUnlockedInitializer)
    val appBackgroundedAtMs = rememberSaveable(init = AppBackgroundedAtMsInitializer)
    val pinLockTimeoutMinutes = remember { PinLockTimeoutMinutesInitializer(pinStore).invoke() }
    val lastBackPressedAt = remember { mutableLongStateOf(0L) }
    val hasActiveSession = remember { derivedStateOf { uiState.value.accessToken != null } }
    // Deep links consumed so far, and the last one whose invitation was accepted.
    val inviteLinkSerial = rememberSaveable { mutableIntStateOf(0) }
    val acceptedInviteSerial = rememberSaveable { mutableIntStateOf(0) }

    DisposableEffect(lifecycleOwner) {
        ObserveAppLifecycle(
            lifecycleOwner, viewModel, context, pinStore, hasActiveSession,
            appUnlocked, pinLockTimeoutMinutes, appBackgroundedAtMs,
        ).invoke(this)
    }
    DisposableEffect(hasActiveSession.value) {
        NetworkCallbackEffect(context, viewModel, hasActiveSession).invoke(this)
    }
    LaunchedEffect(hasActiveSession.value) {
        syncConnectionService(context, hasActiveSession)
    }
    LaunchedEffect(uiState.value.error) {
        showErrorSnackbar(uiState, snackbars, viewModel)
    }
    LaunchedEffect(incomingInviteCode) {
        InviteCodeEffect(incomingInviteCode, viewModel) {
            inviteLinkSerial.intValue += 1
            onInviteCodeConsumed()
        }.invoke(this)
    }
    // The code from the link is already in the invite field; it is accepted once the user is
    // logged in and past the PIN, one time per link.
    val readyForInvite = uiState.value.accessToken != null && appUnlocked.value
    LaunchedEffect(inviteLinkSerial.intValue, readyForInvite) {
        val serial = inviteLinkSerial.intValue
        if (readyForInvite && serial != acceptedInviteSerial.intValue) {
            // Marked before the call, so an activity recreated while it runs does not accept again.
            acceptedInviteSerial.intValue = serial
            AcceptInvitationEffect(viewModel).invoke(this)
        }
    }

    Scaffold(snackbarHost = { BritelorAppSnackbarHost(snackbars) }) { padding ->
        BritelorAppContent(
            viewModel, pinStore, context, uiState, scope, appUnlocked,
            lastBackPressedAt, snackbars, pinLockTimeoutMinutes,
        ).invoke(padding)
    }
}
