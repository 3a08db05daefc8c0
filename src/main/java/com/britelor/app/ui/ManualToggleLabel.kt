/*
 * Composable row label whose text follows the manual-verification flag, read through manualVisible
 * each time it composes.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ManualToggleLabel(
    private val showManual: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // True shows the text to hide the manual section; false shows the prompt for a manual
        // code.
        Text(
            if (showManual.manualVisible()) "Ocultar verificacion manual" else "Tengo codigo manual",
            color = FidelyRed,
        )
    }
}
