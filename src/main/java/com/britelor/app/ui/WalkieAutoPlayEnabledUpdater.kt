/*
 * Turns the walkie auto-play flag from a Boolean callback into a direct, synchronous ViewModel
 * call.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class WalkieAutoPlayEnabledUpdater(
    private val viewModel: AppViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateWalkieAutoPlayEnabled(enabled)
    }
}
