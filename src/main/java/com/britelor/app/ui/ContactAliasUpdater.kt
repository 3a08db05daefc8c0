package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/**
 * Hands a contact alias save on to the ViewModel.
 */
internal class ContactAliasUpdater(private val viewModel: AppViewModel) : (String, String) -> Unit {
    override fun invoke(userId: String, alias: String) {
        // Runs synchronously on the caller's thread; both arguments pass through unchanged, in
        // order.
        viewModel.updateContactAlias(userId, alias)
    }
}
