/*
 * Each call launches a new coroutine in the given scope to run the view model's end-to-end lab
 * routine, without waiting for it.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LabEndToEndRunner(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        scope.launch { viewModel.runLab2EndToEnd() }
    }
}
