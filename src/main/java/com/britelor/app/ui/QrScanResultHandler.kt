/*
 * Passes a scanned barcode's raw text to onInviteCodeChange and then to onAcceptInvitationCode,
 * then confirms with a toast.
 */
package com.britelor.app.ui

import android.content.Context
import android.widget.Toast
import com.google.mlkit.vision.barcode.common.Barcode

internal class QrScanResultHandler(
    private val onInviteCodeChange: (String) -> Unit,
    private val onAcceptInvitationCode: (String) -> Unit,
    private val context: Context
) : (Barcode) -> Unit {

    override fun invoke(barcode: Barcode) {
        val raw = barcode.rawValue
        // A null or blank value does nothing and shows no toast.
        if (!raw.isNullOrBlank()) {
            onInviteCodeChange.invoke(raw)
            onAcceptInvitationCode.invoke(raw)
            Toast.makeText(context, "QR leido, conectando...", Toast.LENGTH_SHORT).show()
        }
    }
}
