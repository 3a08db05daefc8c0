/*
 * Wraps sharing a verification code as a () -> Unit handler that opens the system share sheet with
 * plain text.
 */
package com.britelor.app.ui

import android.content.Context
import android.content.Intent

class TrustVerificationShareCode(private val safetyQrPayload: String?, private val code: String, private val context: Context) : () -> Unit {
    override fun invoke() {
        // Without a payload the code is sent twice, e.g. "Verifica este Safety Code: 1234\n1234".
        val text = safetyQrPayload ?: code
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "Verifica este Safety Code: $code\n$text")
            type = "text/plain"
        }
        // The chooser has a null title.
        context.startActivity(Intent.createChooser(shareIntent, null))
    }
}
