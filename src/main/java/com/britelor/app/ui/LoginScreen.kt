/*
 * Draws the login form: brand title, tagline, user and password fields bound to state, a submit
 * button and the current error. Every edit and the submit go to callbacks; the screen holds no
 * state of its own.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britelor.app.model.AppUiState

/** User and password go to the view model as typed; the button starts the login. */
@Composable
fun LoginScreen(
    state: AppUiState,
    modifier: Modifier = Modifier,
    onUsernameChange: (String) -> Unit,
    onLoginPasswordChange: (String) -> Unit,
    onLoginSubmit: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("FidelyOS", color = FidelyRed, fontSize = 30.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 16.dp))
        MutedText("Mensajeria cifrada de extremo a extremo")
        SecureTextField(value = state.username, onValueChange = onUsernameChange, label = "Usuario")
        // password = true masks the text and, with numeric false, asks for a password keyboard.
        SecureTextField(value = state.password, onValueChange = onLoginPasswordChange, label = "Contrasena", password = true)
        // Disabled while state.loading, so another login can't be started from here until the
        // first one finishes.
        Button(
            onClick = onLoginSubmit,
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) {
            LoginButtonLabel(state)
        }
        // Shown under the button only while state.error is not null.
        state.error?.let { Text(it, color = FidelyRedDark, modifier = Modifier.padding(horizontal = 16.dp)) }
    }
}
