/*
 * Initializer that creates a new mutable state on each call, with walkie sounds starting enabled
 * (true).
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object WalkieSoundsEnabledInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(true)
    }
}
