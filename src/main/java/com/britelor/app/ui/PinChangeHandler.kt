/*
 * Updates the PIN state from field input: input longer than six characters is ignored, and
 * non-digits are dropped afterward.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class PinChangeHandler(
    private val pin: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        if (value.length <= 6) {
            setPinValue(pin, value.filter { char -> char.isDigit() })
        }
    }
}
