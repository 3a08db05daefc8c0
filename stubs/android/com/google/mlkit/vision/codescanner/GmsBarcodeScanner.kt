// Stand-in for ML Kit's code scanner, com.google.mlkit.vision.codescanner.GmsBarcodeScanner
// (library com.google.android.gms:play-services-code-scanner): the real one opens a camera
// scanner inside Google Play services, and this host has neither. In place of the camera, the
// user names a picture of the QR code in the JVM system property britelor.scanner.image (a PNG
// or JPEG path); the scan decodes that picture with ZXing. No picture named is a canceled scan,
// ApiException with status 16, as when the user closes the real scanner.
package com.google.mlkit.vision.codescanner

import android.graphics.BitmapFactory
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.concurrent.thread

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> {
        val task = Task<Barcode>()
        val path = System.getProperty(IMAGE_PROPERTY)?.trim()
        if (path.isNullOrEmpty()) {
            task.setException(ApiException(CANCELED, "no image named in $IMAGE_PROPERTY"))
            return task
        }
        // Decoding is off the caller's thread, as the real scan is.
        thread(name = "code-scanner", isDaemon = true) {
            try {
                task.setResult(Barcode(decodeQr(path)))
            } catch (error: Exception) {
                task.setException(ApiException(INTERNAL_ERROR, "no QR code read from $path: $error"))
            }
        }
        return task
    }

    private fun decodeQr(path: String): String {
        val bitmap = BitmapFactory.decodeFile(path) ?: error("not a readable image")
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
        return QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }

    private companion object {
        const val IMAGE_PROPERTY = "britelor.scanner.image"
        // CommonStatusCodes.CANCELED and CommonStatusCodes.INTERNAL_ERROR.
        const val CANCELED = 16
        const val INTERNAL_ERROR = 8
    }
}
