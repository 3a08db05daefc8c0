/*
 * Starts joining the walkie channel with the given id in a new coroutine, so the UI callback never
 * suspends.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WalkieChannelJoiner(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : (String) -> Unit {
    override fun invoke(channelId: String) {
        scope.launch { viewModel.joinWalkieChannel(channelId) }
    }
}
