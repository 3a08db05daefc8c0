/*
 * Creates the error message state, starting at null, which means no error is shown.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ErrorStateFactory : () -> MutableState<String?> {

    override fun invoke(): MutableState<String?> {
        return mutableStateOf(null)
    }
}
