/*
 * Clears the draft by passing an empty string to the draft-change callback, then collapses the
 * chat menu.
 */
package com.britelor.app.ui

import androidx.compose.runtime.MutableState

internal class ClearDraftAction(
    private val onDraftMessageChange: (String) -> Unit,
    private val chatMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onDraftMessageChange("")
        chatMenuExpanded.value = false
    }
}
