/*
 * Creates the empty-string state that holds the PIN field's text.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PinStateFactory : () -> MutableState<String> {

    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
