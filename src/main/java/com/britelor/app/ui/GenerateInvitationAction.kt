/*
 * Turns a UI callback into a fire-and-forget coroutine on the given scope that asks the view model
 * to generate an invitation.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GenerateInvitationAction(
  private val scope: CoroutineScope,
  private val viewModel: AppViewModel,
) : () -> Unit {
  override fun invoke() {
    // Returns at once, so callers never block on generation.
    scope.launch { viewModel.generateInvitation() }
  }
}
