/*
 * Copies an invitation's code to the system clipboard as plain text when invoked, so the object
 * can be passed wherever a no-argument click callback is expected.
 */
package com.britelor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.britelor.app.model.InvitationResponse

internal class CopyInvitationCodeAction(
    private val context: Context,
    private val invite: InvitationResponse
) : () -> Unit {

    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Invitation Code", invite.code)
        clipboard.setPrimaryClip(clip)
    }
}
