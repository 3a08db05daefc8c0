/*
 * Callback that sets the PIN lock timeout to 5 minutes.
 */
package com.britelor.app.ui

internal class PinLockTimeoutFiveMinutes(
    private val onUpdatePinLockTimeoutMinutes: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        onUpdatePinLockTimeoutMinutes(5)
    }
}
