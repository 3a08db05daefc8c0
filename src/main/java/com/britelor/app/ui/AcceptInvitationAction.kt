/*
 * Adapts typed invitation input into a coroutine launch of the view model's acceptFromInput call
 * on the supplied scope.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** UI action for `acceptInvitationFromInput`. */
internal class AcceptInvitationAction(
    private val scope: CoroutineScope,
    private val viewModel: AppViewModel
) : (String) -> Unit {
    /**
     * Returns once launched, and an exception thrown by the launched call never reaches invoke's
     * caller.
     */
    override fun invoke(value: String) {
        scope.launch { viewModel.acceptInvitationFromInput(value) }
    }
}
