/*
 * Serves as a (String) -> Unit callback that routes each new peer id string through
 * setManualPeerId on the held Compose state.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ManualPeerIdChange(
    private val manualPeerId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(peerId: String) {
        manualPeerId.setManualPeerId(peerId)
    }
}
