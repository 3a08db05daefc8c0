/*
 * No-argument callback that launches a session refresh on the given scope without waiting for it
 * to finish.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshSessionAction(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        scope.launch { viewModel.refreshSession() }
    }
}
