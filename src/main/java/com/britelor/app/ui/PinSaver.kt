/*
 * Saves a PIN to the store and then flags the app as unlocked.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import com.britelor.app.data.local.AppPinStore

class PinSaver(
    private val pinStore: AppPinStore,
    private val appUnlocked: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(pin: String) {
        pinStore.save(pin)
        // Runs only if save returns normally, so an exception from save leaves the unlock flag
        // unchanged.
        appUnlocked.value = true
    }
}
