/*
 * Adapts a no-argument UI event into a coroutine launch of the view model's E2EE key rotation on
 * the supplied scope.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** UI action for `rotateE2eeKeys`. */
internal class RotateE2eeKeysAction(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : () -> Unit {
    /**
     * Returns without awaiting the rotation.
     */
    override fun invoke() {
        scope.launch { viewModel.rotateE2eeKeys() }
    }
}
