/*
 * Wraps copying one code to the clipboard as a no-argument function, usable wherever a () -> Unit
 * handler is expected.
 */
package com.britelor.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

class TrustVerificationCopyCode(private val context: Context, private val code: String) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is code; "Safety Code" is only the clip label.
        val clip = ClipData.newPlainText("Safety Code", code)
        clipboard.setPrimaryClip(clip)
    }
}
