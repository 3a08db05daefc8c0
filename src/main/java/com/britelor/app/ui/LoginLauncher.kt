/*
 * Gives the UI a plain no-argument callback that starts login without suspending the caller.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the ViewModel's login in a coroutine.
 */
internal class LoginLauncher(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // Returns as soon as the coroutine is launched, before login finishes.
        scope.launch { viewModel.login() }
    }
}
