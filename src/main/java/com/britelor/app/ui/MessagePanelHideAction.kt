/*
 * Builds a callback that adds a message's id to the shared set of hidden ids and then clears the
 * selected message.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState
import com.britelor.app.model.MessageResponse

private fun messagePanelHiddenMessageIds(hiddenMessageIds: MutableState<Set<String>>) = hiddenMessageIds.value

private fun setMessagePanelHiddenMessageIds(
    hiddenMessageIds: MutableState<Set<String>>,
    value: Set<String>
) {
    hiddenMessageIds.value = value
}

private fun setMessagePanelSelectedMessage(
    selectedMessage: MutableState<MessageResponse?>,
    value: MessageResponse?
) {
    selectedMessage.value = value
}

/**
 * The state holds a read-only Set, so + builds a new set and the whole set is written back. An id
 * that is already present yields an equal set.
 */
internal fun messagePanelHideAction(
    msg: MessageResponse,
    hiddenMessageIds: MutableState<Set<String>>,
    selectedMessage: MutableState<MessageResponse?>
): () -> Unit = {
    setMessagePanelHiddenMessageIds(hiddenMessageIds, messagePanelHiddenMessageIds(hiddenMessageIds) + msg.id)
    setMessagePanelSelectedMessage(selectedMessage, null)
}
