/*
 * Gives the UI a String callback that creates a walkie channel by name in a new coroutine.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WalkieChannelCreator(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : (String) -> Unit {
    override fun invoke(channelName: String) {
        // Returns without waiting for creation to finish.
        scope.launch { viewModel.createWalkieChannel(channelName) }
    }
}
