/*
 * Each call launches a new coroutine in the given scope to delete the walkie channel with the
 * passed id, without waiting for it.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WalkieChannelDeleter(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        scope.launch { viewModel.deleteWalkieChannel(id) }
    }
}
