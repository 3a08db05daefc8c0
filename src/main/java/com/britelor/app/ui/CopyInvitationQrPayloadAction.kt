/*
 * Copies an invitation's QR payload to the system clipboard as plain text under its own clip
 * label; as a no-argument function it can serve directly as a click handler.
 */
package com.britelor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.britelor.app.model.InvitationResponse

internal class CopyInvitationQrPayloadAction(
    private val context: Context,
    private val invite: InvitationResponse
) : () -> Unit {

    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Invitation QR Payload", invite.qrPayload)
        clipboard.setPrimaryClip(clip)
    }
}
