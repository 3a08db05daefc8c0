package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Syncs the walkie channel list through the ViewModel, asynchronously.
 */
internal class WalkieChannelSyncer(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // invoke returns before syncing finishes; each repeated call starts its own coroutine.
        scope.launch { viewModel.syncWalkieChannels() }
    }
}
