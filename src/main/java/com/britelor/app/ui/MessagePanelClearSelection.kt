/*
 * Builds a callback that clears the shared selected-message state by writing null to it.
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
 * Calling it when nothing is selected leaves the state at null.
 */
internal fun messagePanelClearSelection(selectedMessage: MutableState<MessageResponse?>): () -> Unit = {
    setMessagePanelSelectedMessage(selectedMessage, null)
}
