/*
 * Runs the view model's invitation acceptance as a suspending callback that receives a coroutine
 * scope, the shape an effect body takes.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class AcceptInvitationEffect(
  private val viewModel: AppViewModel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = viewModel.acceptInvitation()
}
