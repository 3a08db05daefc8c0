/*
 * Opens the system share chooser with a plain-text message holding the invitation code and, on the
 * next line, the QR payload.
 */
package com.britelor.app.ui

import android.content.Context
import android.content.Intent
import com.britelor.app.model.InvitationResponse

internal class ShareInvitationAction(
    private val context: Context,
    private val invite: InvitationResponse
) : () -> Unit {

    override fun invoke() {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // A null qrPayload becomes an empty string, so the message then ends in a newline.
            putExtra(Intent.EXTRA_TEXT, "Unete a FidelyOS con este codigo: ${invite.code}\n${invite.qrPayload.orEmpty()}")
            type = "text/plain"
        }
        context.startActivity(Intent.createChooser(sendIntent, null))
    }
}
