/*
 * Login button label in bold 16sp. It shows a progress text while state.loading is true, and the
 * sign-in prompt otherwise.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.britelor.app.model.AppUiState

@Composable
internal fun RowScope.LoginButtonLabel(state: AppUiState) {
    Text(if (state.loading) "Autenticando..." else "Entrar a FidelyOS", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
