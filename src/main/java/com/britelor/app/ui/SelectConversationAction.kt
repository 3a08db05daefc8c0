/*
 * Selects a conversation in the view model right away, then loads its messages and refreshes its
 * handshake status in a background coroutine.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectConversationAction(
  private val viewModel: AppViewModel,
  private val scope: CoroutineScope,
) : (String) -> Unit {
  override fun invoke(conversationId: String) {
    viewModel.selectConversation(conversationId)
    // The two calls run in order inside one coroutine, so the handshake refresh starts after
    // messages finish loading.
    scope.launch {
      viewModel.loadMessages(conversationId)
      viewModel.refreshHandshakeStatus(conversationId)
    }
  }
}
