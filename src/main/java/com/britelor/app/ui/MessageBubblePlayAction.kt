/*
 * Wraps a call to playPttPayload with this message's ciphertext in a no-argument callback.
 */
package com.britelor.app.ui

import android.content.Context
import com.britelor.app.model.MessageResponse

internal fun messageBubblePlayAction(context: Context, message: MessageResponse): () -> Unit = {
    playPttPayload(context, message.ciphertext)
}
