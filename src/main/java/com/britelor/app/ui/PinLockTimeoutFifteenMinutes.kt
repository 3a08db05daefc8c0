/*
 * Callback that sets the PIN lock timeout to 15 minutes.
 */
package com.britelor.app.ui

internal class PinLockTimeoutFifteenMinutes(
    private val onUpdatePinLockTimeoutMinutes: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        onUpdatePinLockTimeoutMinutes(15)
    }
}
