/*
 * Callback that forwards the selected channel id to onLeaveChannel; only a null id is skipped, so
 * a blank id still goes through.
 */
package com.britelor.app.ui

internal class LeaveChannelAction(
    private val selectedChannelId: String?,
    private val onLeaveChannel: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (selectedChannelId != null) {
            onLeaveChannel(selectedChannelId)
        }
    }
}
