/*
 * Composable row label that reads "Desactivar" when the PIN is enabled and "Activar" otherwise,
 * drawn in FidelyRed.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PinToggleLabel(
    private val pinEnabled: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (pinEnabled) "Desactivar" else "Activar", color = FidelyRed)
    }
}
