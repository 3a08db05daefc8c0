/*
 * Callback that sets the PIN lock timeout to 1 minute.
 */
package com.britelor.app.ui

internal class PinLockTimeoutOneMinute(
    private val onUpdatePinLockTimeoutMinutes: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        onUpdatePinLockTimeoutMinutes(1)
    }
}
