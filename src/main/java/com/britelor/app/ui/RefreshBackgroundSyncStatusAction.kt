/*
 * Exposes the view model's immediate background sync status refresh as a no-argument callback.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

class RefreshBackgroundSyncStatusAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshBackgroundSyncStatusNow()
    }
}
