/*
 * Shows one of two button labels, picked by enabled, inside the button's RowScope content slot.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class VpnButtonLabel(
    private val enabled: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (enabled) "Desconectar" else "Conectar")
    }
}
