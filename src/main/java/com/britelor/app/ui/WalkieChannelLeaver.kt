/*
 * Starts leaving the walkie channel with the given id in a new coroutine; invoke returns before
 * the leave completes.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WalkieChannelLeaver(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : (String) -> Unit {
    override fun invoke(channelId: String) {
        scope.launch { viewModel.leaveWalkieChannel(channelId) }
    }
}
