/*
 * Starts a Google code scanner and routes its outcome. A read barcode goes to QrScanResultHandler
 * with both invitation callbacks. A failure shows a short error toast unless the scan was
 * canceled.
 */
package com.britelor.app.ui

import android.content.Context
import android.widget.Toast
import com.google.android.gms.common.api.ApiException
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner

internal class PairingScanStarter(
    private val scanner: GmsBarcodeScanner,
    private val onInviteCodeChange: (String) -> Unit,
    private val onAcceptInvitationCode: (String) -> Unit,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        scanner.startScan()
            .addOnSuccessListener(QrScanResultHandler(onInviteCodeChange, onAcceptInvitationCode, context))
            .addOnFailureListener { error ->
                val canceled = error is ApiException && error.statusCode == 16
                // An ApiException with status code 16 is treated as canceled and stays silent; any
                // other error shows the message.
                val errorMessage = if (canceled) null else "No se pudo leer el QR"
                if (errorMessage != null) {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
    }
}
