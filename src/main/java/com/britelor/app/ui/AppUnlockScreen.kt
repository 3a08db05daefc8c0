/*
 * Draws the unlock screen: a title and hint chosen by hasPin, a masked numeric PIN field, a
 * confirmation field only while creating a PIN, an error line and one button. The button's handler
 * receives hasPin, both callbacks, the error holder and both field holders, so checking and
 * reporting happen there rather than in this function.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Without a stored PIN it asks for a new one twice; with one it asks for it once. PINs are 4 to 6
 * digits.
 */
@Composable
fun AppUnlockScreen(
    hasPin: Boolean,
    onCreatePin: (String) -> Unit,
    onUnlock: (String) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // These holders use remember, so typed digits survive recomposition but are lost if the
    // activity is recreated.
    val pin = remember { PinStateFactory() }
    val confirmPin = remember { ConfirmPinStateFactory() }
    val error = remember { ErrorStateFactory() }
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            if (hasPin) "FidelyOS bloqueado" else "Crea tu PIN",
            color = FidelyInk, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        MutedText(if (hasPin) "Introduce tu PIN para continuar" else "Elige un PIN de 4 a 6 digitos")
        // numeric gives the NumberPassword keyboard and password masks the digits.
        SecureTextField(value = pin.value, onValueChange = PinChangeHandler(pin), label = "PIN", password = true, numeric = true)
        // The confirmation field is composed only when no PIN is stored.
        if (!hasPin) {
            SecureTextField(
                value = confirmPin.value, onValueChange = ConfirmPinChangeHandler(confirmPin),
                label = "Confirmar PIN", password = true, numeric = true,
            )
        }
        // A null error draws nothing.
        error.value?.let { Text(it, color = FidelyRedDark, modifier = Modifier.padding(horizontal = 16.dp)) }
        Button(
            onClick = UnlockButtonAction(hasPin, onCreatePin, onUnlock, error, pin, confirmPin),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) {
            // The button label also depends on hasPin.
            ButtonLabel(hasPin)
        }
    }
}
