/*
 * Serves as a (String) -> Unit callback that routes each new fingerprint string through
 * setManualFingerprint on the held Compose state.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ManualFingerprintChange(
    private val manualFingerprint: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(fingerprint: String) {
        manualFingerprint.setManualFingerprint(fingerprint)
    }
}
