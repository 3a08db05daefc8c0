package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 类作用：封装 Walkie 频道同步动作。
 * 核心功能：异步调用 ViewModel 同步频道列表。
 */
internal class WalkieChannelSyncer(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : () -> Unit {
    // 作用：触发频道同步。
    // 实现方式：在传入协程作用域内调用 AppViewModel.syncWalkieChannels。
    override fun invoke() {
        // invoke returns before syncing finishes; each repeated call starts its own coroutine.
        scope.launch { viewModel.syncWalkieChannels() }
    }
}
