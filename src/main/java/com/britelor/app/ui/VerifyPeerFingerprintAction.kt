/*
 * Sends the typed peer id, then the fingerprint, to the verify callback, with surrounding
 * whitespace trimmed from each.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class VerifyPeerFingerprintAction(
    private val onVerifyPeerFingerprint: (String, String) -> Unit,
    private val manualPeerId: MutableState<String>,
    private val manualFingerprint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Both states are read when the action is invoked, so the most recently typed text is used
        // rather than the text at construction.
        onVerifyPeerFingerprint(
            manualPeerId.manualPeerId().trim(),
            manualFingerprint.manualFingerprint().trim(),
        )
    }
}
