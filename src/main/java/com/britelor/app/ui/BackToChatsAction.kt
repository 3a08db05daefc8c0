/*
 * Calls the supplied back-to-chats callback, then collapses the chat menu by writing false to its
 * shared state.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class BackToChatsAction(
    private val onBackToChats: () -> Unit,
    private val chatMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onBackToChats()
        chatMenuExpanded.value = false
    }
}
