/*
 * Removes the reply preview by passing null to its setter callback, then collapses the chat menu.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ClearReplyPreviewAction(
    private val onSetReplyPreview: (String?) -> Unit,
    private val chatMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onSetReplyPreview(null)
        chatMenuExpanded.value = false
    }
}
