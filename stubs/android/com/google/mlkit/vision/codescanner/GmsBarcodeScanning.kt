// Stand-in for ML Kit's com.google.mlkit.vision.codescanner.GmsBarcodeScanning (library
// com.google.android.gms:play-services-code-scanner), whose scanner UI runs inside Google Play
// services on a phone with a camera; neither exists on this host. See GmsBarcodeScanner.
package com.google.mlkit.vision.codescanner

import android.content.Context

object GmsBarcodeScanning {
    fun getClient(context: Context): GmsBarcodeScanner = GmsBarcodeScanner()
}
