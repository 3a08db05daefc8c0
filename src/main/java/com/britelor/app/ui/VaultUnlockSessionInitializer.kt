/*
 * Initializer that creates a new mutable int state on each call, with the vault unlock session
 * starting at zero.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object VaultUnlockSessionInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(0)
    }
}
