/*
 * Callback that requests deletion by raising a Compose confirmation flag rather than deleting
 * anything itself.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class DeleteChannelRequestAction(
    private val selectedChannelId: String?,
    private val canDeleteSelectedChannel: Boolean,
    private val showDeleteChannelConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null or blank id, or a channel that may not be deleted, leaves the flag as it is.
        if (selectedChannelId.isNullOrBlank() || !canDeleteSelectedChannel) {
            return
        }

        setShowDeleteChannelConfirm(showDeleteChannelConfirm, true)
    }
}
