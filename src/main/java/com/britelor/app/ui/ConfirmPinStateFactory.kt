/*
 * Creates the empty-string state that holds the PIN confirmation field's text.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ConfirmPinStateFactory : () -> MutableState<String> {

    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
