/*
 * Initializer that creates a new mutable state on each call, holding "home" as the starting
 * selected module.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedModuleInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("home")
    }
}
