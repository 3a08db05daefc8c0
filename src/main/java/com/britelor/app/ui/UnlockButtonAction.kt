/*
 * Click action for the PIN button. It clears the previous error and rejects PINs under four
 * digits. It then either saves a new PIN once the confirmation matches, or tries to unlock with
 * the entered PIN.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class UnlockButtonAction(
    private val hasPin: Boolean,
    private val onSetPin: (String) -> Unit,
    private val onUnlock: (String) -> Boolean,
    private val error: MutableState<String?>,
    private val pin: MutableState<String>,
    private val confirmPin: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        setErrorValue(error, null)
        if (getPinValue(pin).length < 4) {
            setErrorValue(error, "PIN invalido")
            return
        }

        if (!hasPin) {
            if (getPinValue(pin) != getConfirmPinValue(confirmPin)) {
                setErrorValue(error, "Los PIN no coinciden")
                return
            }
            // Both fields are cleared only after a successful save; on a mismatch they stay as
            // typed.
            onSetPin(getPinValue(pin))
            setPinValue(pin, "")
            setConfirmPinValue(confirmPin, "")
            return
        }

        if (!onUnlock(getPinValue(pin))) {
            setErrorValue(error, "PIN incorrecto")
        }
        // The PIN field is cleared after every unlock attempt, correct or not.
        setPinValue(pin, "")
    }
}
