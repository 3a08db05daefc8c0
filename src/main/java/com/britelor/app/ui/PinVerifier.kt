/*
 * Checks an entered PIN against the PIN store and sets the shared unlocked state to true only on a
 * match; a failed check returns false and leaves that state unchanged.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import com.britelor.app.data.local.AppPinStore

internal class PinVerifier(
    private val pinStore: AppPinStore,
    private val appUnlocked: MutableState<Boolean>,
) : (String) -> Boolean {
    override fun invoke(pin: String): Boolean {
        return if (pinStore.verify(pin)) {
            setAppUnlocked(appUnlocked, true)
            true
        } else {
            false
        }
    }
}
