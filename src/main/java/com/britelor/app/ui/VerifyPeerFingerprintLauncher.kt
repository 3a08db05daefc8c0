package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** UI action for `verifyPeerFingerprint`. */
internal class VerifyPeerFingerprintLauncher(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : (String, String) -> Unit {
    override fun invoke(peerUserId: String, fingerprint: String) {
        // invoke returns before verifyPeerFingerprint finishes; its exceptions go to scope, not
        // the caller.
        scope.launch { viewModel.verifyPeerFingerprint(peerUserId, fingerprint) }
    }
}
