/*
 * Creates a Compose long state seeded once from the PIN store's saved lock timeout, widened with
 * toLong; later store changes do not update it.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import com.britelor.app.data.local.AppPinStore

internal class PinLockTimeoutMinutesInitializer(
    private val pinStore: AppPinStore,
) : () -> MutableLongState {
    override fun invoke(): MutableLongState = mutableLongStateOf(pinStore.getLockTimeoutMinutes().toLong())
}
