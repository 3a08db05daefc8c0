/*
 * Callback that passes the name held in a Compose state to onCreateChannel, then resets it through
 * setNewChannelName.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class CreateChannelAction(
    private val onCreateChannel: (String) -> Unit,
    private val newChannelName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Empty or whitespace-only names return early, leaving the state unchanged.
        if (getNewChannelName(newChannelName).isBlank()) {
            return
        }

        onCreateChannel(getNewChannelName(newChannelName))
        setNewChannelName(newChannelName, "")
    }
}
