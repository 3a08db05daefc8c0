/*
 * Passes an invite code that arrived from outside to the view model, then tells the caller so it
 * can clear its copy of the code.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class InviteCodeEffect(
  private val incomingInviteCode: String?,
  private val viewModel: AppViewModel,
  private val onInviteCodeConsumed: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Null, empty or whitespace-only codes skip both steps, so the consumed callback runs only
    // after a real code is stored.
    if (!incomingInviteCode.isNullOrBlank()) {
      viewModel.updateInviteCode(incomingInviteCode)
      onInviteCodeConsumed()
    }
  }
}
