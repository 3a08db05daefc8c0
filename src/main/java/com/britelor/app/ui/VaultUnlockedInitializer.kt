/*
 * Initializer that creates a new mutable state on each call, with the vault starting locked
 * (false).
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VaultUnlockedInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
