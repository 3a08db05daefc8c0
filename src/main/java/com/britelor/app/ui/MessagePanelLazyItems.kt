/*
 * Supplies the content of the message LazyColumn, with one MessageBubble for each visible message,
 * keyed by message id so that items keep their identity and animate placement. Each bubble is told
 * whether the current user sent it and receives its status text. It also gets a callback that sets
 * the reply preview to the first 64 ciphertext characters, and a callback that makes it the
 * selected message.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.britelor.app.model.MessageResponse

internal class MessagePanelLazyItems(
    private val visibleMessages: List<MessageResponse>,
    private val currentUserId: String,
    private val onSetReplyPreview: (String) -> Unit,
    private val messageStatusById: Map<String, String>,
    private val context: Context,
    private val selectedMessage: MutableState<MessageResponse?>
) : (LazyListScope) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    override fun invoke(lazyColumn: LazyListScope) {
        val msgs = visibleMessages
        // Status is looked up only for the user's own messages and falls back to "sent" when the
        // map has no entry, while other senders' messages get "received". Ids must be unique,
        // because LazyColumn rejects duplicate keys.
        lazyColumn.items(
            count = msgs.size,
            key = { index -> msgs[index].id },
            contentType = { index -> null },
            itemContent = { index ->
                val msg = msgs[index]
                val isFromMe = msg.senderUserId == currentUserId
                MessageBubble(
                    Modifier.animateItemPlacement(),
                    msg,
                    isFromMe,
                    { onSetReplyPreview(msg.ciphertext.take(64)) },
                    { selectedMessage.value = msg },
                    if (isFromMe) messageStatusById[msg.id] ?: "sent" else "received",
                    context
                )
            })
    }
}
