/*
 * Int callback that first saves the new PIN lock timeout, in minutes, to the PIN store and then
 * copies the same value into the shared Compose long state.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableLongState
import com.britelor.app.data.local.AppPinStore

internal class PinLockTimeoutSetter(
    private val pinStore: AppPinStore,
    private val pinLockTimeoutMinutes: MutableLongState,
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        pinStore.setLockTimeoutMinutes(minutes)
        setPinLockTimeoutMinutes(pinLockTimeoutMinutes, minutes)
    }
}
