/*
 * Forwards a password string to the view model's updatePassword synchronously, as a one-argument
 * function value.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

/** UI action for `updatePassword`. */
internal class UpdatePasswordAction(
    private val viewModel: AppViewModel
) : (String) -> Unit {
    override fun invoke(password: String) {
        viewModel.updatePassword(password)
    }
}
