/*
 * Diagnostics button label that names the next action: "Desactivar" while diagnostics are on,
 * "Activar" while off.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.LabDiagnosticsToggleLabel(labBackgroundDiagnosticsEnabled: Boolean) {
    Text(if (labBackgroundDiagnosticsEnabled) "Desactivar" else "Activar")
}
