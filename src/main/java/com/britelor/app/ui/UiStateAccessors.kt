package com.britelor.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.britelor.app.model.AppUiState

// Named reads and writes of the screens' state holders, as the action classes call them.

internal fun getUiState(uiState: State<AppUiState>): AppUiState = uiState.value

internal fun getHasActiveSession(hasActiveSession: State<Boolean>): Boolean = hasActiveSession.value

internal fun getAppUnlocked(appUnlocked: MutableState<Boolean>): Boolean = appUnlocked.value

internal fun setAppUnlocked(appUnlocked: MutableState<Boolean>, value: Boolean) {
    appUnlocked.value = value
}

internal fun getPinLockTimeoutMinutes(pinLockTimeoutMinutes: MutableLongState): Long =
    pinLockTimeoutMinutes.longValue

internal fun setPinLockTimeoutMinutes(pinLockTimeoutMinutes: MutableLongState, minutes: Int) {
    pinLockTimeoutMinutes.longValue = minutes.toLong()
}

internal fun getAppBackgroundedAtMs(appBackgroundedAtMs: MutableLongState): Long = appBackgroundedAtMs.longValue

internal fun setAppBackgroundedAtMs(appBackgroundedAtMs: MutableLongState, value: Long) {
    appBackgroundedAtMs.longValue = value
}

internal fun readLastBackPressedAt(lastBackPressedAt: MutableLongState): Long = lastBackPressedAt.longValue

internal fun writeLastBackPressedAt(lastBackPressedAt: MutableLongState, value: Long) {
    lastBackPressedAt.longValue = value
}

internal fun getPinValue(pin: MutableState<String>): String = pin.value

internal fun setPinValue(pin: MutableState<String>, value: String) {
    pin.value = value
}

internal fun getConfirmPinValue(confirmPin: MutableState<String>): String = confirmPin.value

internal fun setConfirmPinValue(confirmPin: MutableState<String>, value: String) {
    confirmPin.value = value
}

internal fun setErrorValue(error: MutableState<String?>, value: String?) {
    error.value = value
}

internal fun getNewChannelName(newChannelName: MutableState<String>): String = newChannelName.value

internal fun setNewChannelName(newChannelName: MutableState<String>, value: String) {
    newChannelName.value = value
}

internal fun setShowDeleteChannelConfirm(showDeleteChannelConfirm: MutableState<Boolean>, value: Boolean) {
    showDeleteChannelConfirm.value = value
}

internal fun MutableState<Boolean>.manualVisible(): Boolean = value

internal fun MutableState<Boolean>.setManualVisible(visible: Boolean) {
    value = visible
}

internal fun MutableState<String>.manualPeerId(): String = value

internal fun MutableState<String>.setManualPeerId(peerId: String) {
    value = peerId
}

internal fun MutableState<String>.manualFingerprint(): String = value

internal fun MutableState<String>.setManualFingerprint(fingerprint: String) {
    value = fingerprint
}

internal fun MutableState<String?>.setRenameTarget(name: String?) {
    value = name
}

internal fun MutableState<String>.setRenameValue(name: String) {
    value = name
}
