/*
 * Builds a callback that sets the reply preview to the first 64 characters of the message's
 * ciphertext and then clears the selected message.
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
 * take(64) returns the whole string when it is shorter, so a 10-character ciphertext passes
 * through unchanged.
 */
internal fun messagePanelReplyAction(
    onSetReplyPreview: (String) -> Unit,
    msg: MessageResponse,
    selectedMessage: MutableState<MessageResponse?>
): () -> Unit = {
    onSetReplyPreview(msg.ciphertext.take(64))
    setMessagePanelSelectedMessage(selectedMessage, null)
}
