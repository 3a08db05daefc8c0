package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/**
 * 类作用：封装自动 PTT 请求消费动作。
 * 核心功能：把消费回调转交给 ViewModel。
 */
internal class PendingAutoPlayPttConsumer(
    private val viewModel: AppViewModel
) : () -> Unit {
    // 作用：消费待处理的自动播放请求。
    // 实现方式：委托 AppViewModel.consumePendingAutoPlayPtt 执行。
    override fun invoke() {
        // Calls the ViewModel directly before invoke returns; no coroutine is launched.
        viewModel.consumePendingAutoPlayPtt()
    }
}
