/*
 * Click handler that clears the reply preview by passing null.
 */
package com.britelor.app.ui

internal class ClearReplyPreview(
    private val onSetReplyPreview: (String?) -> Unit
) : Function0<Unit> {

    override fun invoke() {
        onSetReplyPreview(null)
    }
}
