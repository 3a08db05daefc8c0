/*
 * Shows the unlock button's text: "Desbloquear" once a PIN exists, otherwise "Guardar PIN".
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ButtonLabel(hasPin: Boolean) {
    Text(text = if (hasPin) "Desbloquear" else "Guardar PIN")
}
