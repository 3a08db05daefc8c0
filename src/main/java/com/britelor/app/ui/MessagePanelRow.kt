/*
 * Lays out a message composer row with an attachment button, a draft text field that takes the
 * remaining width, and a camera button. The draft is hoisted: the caller owns the text and gets
 * each edit through onDraftChange. The keyboard's Send key runs a SendOnDoneAction built from
 * loading, draft and onSendMessage.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * context is used only to build the two button handlers, and loading only feeds the send action.
 */
@Composable
internal fun MessagePanelRow(
    loading: Boolean,
    draft: String,
    onSendMessage: () -> Unit,
    onDraftChange: (String) -> Unit,
    context: Context
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A new PremiumAttachmentToast is built from context on each recomposition and used
        // directly as the click callback.
        IconButton(
            onClick = PremiumAttachmentToast(context)
        ) {
            Icon(Icons.Outlined.AttachFile, "Adjuntar")
        }
        // The send action is rebuilt only when its inputs change
        val onSendKey = remember(loading, draft, onSendMessage) {
            // Because draft is a key, each edit yields a fresh action holding the current text
            // rather than a stale one.
            SendOnDoneAction(loading, draft, onSendMessage)
        }
        // weight(1f) lets the field fill the width the two icon buttons leave. onValueChange only
        // forwards edits, so new text appears only once the caller passes back an updated draft.
        // The field grows from one to five lines as text wraps.
        OutlinedTextField(
            value = draft,
            onValueChange = onDraftChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Mensaje cifrado", maxLines = 1, overflow = TextOverflow.Ellipsis) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = onSendKey),
            maxLines = 5,
            minLines = 1,
            shape = RoundedCornerShape(18.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = FidelyInk,
                unfocusedTextColor = FidelyInk,
                focusedContainerColor = Color(0xFFF7F9FC),
                unfocusedContainerColor = Color(0xFFF7F9FC),
                cursorColor = FidelyInk,
                focusedBorderColor = FidelyLine,
                unfocusedBorderColor = FidelyLine
            )
        )
        IconButton(
            onClick = PremiumVoiceToast(context)
        ) {
            Icon(Icons.Outlined.CameraAlt, "Camara")
        }
    }
}
