/*
 * Exposes clearing the invitation as a no-argument function that calls the view model
 * synchronously, on the caller's thread.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/** UI action for `clearInvitation`. */
internal class ClearInvitationAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearInvitation()
    }
}
