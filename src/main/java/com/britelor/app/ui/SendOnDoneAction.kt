/*
 * Keyboard action that sends only when not loading and the draft is non-blank, using values
 * captured at construction.
 */
package com.britelor.app.ui

import androidx.compose.foundation.text.KeyboardActionScope

internal class SendOnDoneAction(
    private val loading: Boolean,
    private val draft: String,
    private val onSendMessage: () -> Unit
) : Function1<KeyboardActionScope, Unit> {

    override fun invoke(scope: KeyboardActionScope) {
        if (!loading && draft.isNotBlank()) onSendMessage()
    }
}
