/*
 * Updates the confirmation PIN state from field input, keeping only digits.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ConfirmPinChangeHandler(
    private val confirmPin: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        // Length is checked before filtering, so "12a4" becomes "124", while seven or more
        // characters leave the state unchanged.
        if (value.length <= 6) {
            setConfirmPinValue(confirmPin, value.filter { char -> char.isDigit() })
        }
    }
}
