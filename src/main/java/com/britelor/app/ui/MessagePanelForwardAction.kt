/*
 * Builds a callback that passes the message's ciphertext, prefixed with "FWD: ", to onDraftChange
 * and then clears the selected message.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import com.britelor.app.model.MessageResponse

private fun setMessagePanelSelectedMessage(
    selectedMessage: MutableState<MessageResponse?>,
    value: MessageResponse?
) {
    selectedMessage.value = value
}

/**
 * For example, a ciphertext of "hi" reaches onDraftChange as "FWD: hi".
 */
internal fun messagePanelForwardAction(
    onDraftChange: (String) -> Unit,
    msg: MessageResponse,
    selectedMessage: MutableState<MessageResponse?>
): () -> Unit = {
    onDraftChange("FWD: " + msg.ciphertext)
    setMessagePanelSelectedMessage(selectedMessage, null)
}
