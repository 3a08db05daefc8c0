package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/**
 * Hands the consumption of a pending PTT auto-play on to the ViewModel.
 */
internal class PendingAutoPlayPttConsumer(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // Calls the ViewModel directly before invoke returns; no coroutine is launched.
        viewModel.consumePendingAutoPlayPtt()
    }
}
