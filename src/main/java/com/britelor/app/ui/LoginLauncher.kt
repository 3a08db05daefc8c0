package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 类作用：封装登录动作。
 * 核心功能：在协程中执行 ViewModel 的登录调用。
 */
internal class LoginLauncher(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : () -> Unit {
    // 作用：触发登录流程。
    // 实现方式：在传入协程作用域内调用 AppViewModel.login。
    override fun invoke() {
        // Returns at once; login runs inside scope and is cancelled along with it.
        scope.launch { viewModel.login() }
    }
}
