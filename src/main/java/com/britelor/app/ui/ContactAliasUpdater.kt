package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/**
 * 类作用：封装联系人备注名更新动作。
 * 核心功能：把备注名保存事件转交给 ViewModel。
 */
internal class ContactAliasUpdater(private val viewModel: AppViewModel) : (String, String) -> Unit {
    // 作用：保存联系人备注名。
    // 实现方式：委托 AppViewModel.updateContactAlias 执行。
    override fun invoke(contactName: String, alias: String) {
        // Runs synchronously on the caller's thread; both arguments pass through unchanged, in
        // order.
        viewModel.updateContactAlias(contactName, alias)
    }
}
