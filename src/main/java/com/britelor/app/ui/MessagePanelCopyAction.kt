/*
 * Builds a callback that copies a message's ciphertext to the system clipboard as plain text
 * labelled "Mensaje", then clears the selected message.
 */
package com.britelor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.britelor.app.model.MessageResponse

private fun setMessagePanelSelectedMessage(
    selectedMessage: MutableState<MessageResponse?>,
    value: MessageResponse?
) {
    selectedMessage.value = value
}

/**
 * The selection is cleared only after the clip is set, so if the clipboard lookup or cast throws,
 * the selection stays unchanged.
 */
internal fun messagePanelCopyAction(
    context: Context,
    msg: MessageResponse,
    selectedMessage: MutableState<MessageResponse?>
): () -> Unit = {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Mensaje", msg.ciphertext))
    setMessagePanelSelectedMessage(selectedMessage, null)
}
