/*
 * Flips the manual-verification flag on each call, reading its current value through manualVisible
 * first.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleManualVerification(
    private val showManual: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showManual.setManualVisible(!showManual.manualVisible())
    }
}
