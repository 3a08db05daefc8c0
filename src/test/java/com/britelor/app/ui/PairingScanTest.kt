package com.britelor.app.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairingScanTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val typed = mutableListOf<String>()
    private val accepted = mutableListOf<String>()
    private val starter by lazy {
        PairingScanStarter(GmsBarcodeScanning.getClient(context), { typed += it }, { accepted += it }, context)
    }

    @After
    fun tearDown() {
        System.clearProperty("britelor.scanner.image")
    }

    /** A QR code picture as a phone camera would see it: ZXing's matrix with a white margin. */
    private fun qrPng(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
            }
        }
        return folder.newFile("invite.png").also { ImageIO.write(image, "png", it) }
    }

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun scannedInvitationQrIsFilledInAndAccepted() {
        val payload = "britelor://invite?code=K7QM2XPA"
        System.setProperty("britelor.scanner.image", qrPng(payload).path)

        starter()
        waitUntil { accepted.isNotEmpty() }

        assertEquals(listOf(payload), typed)
        assertEquals(listOf(payload), accepted)
    }

    @Test
    fun noPictureNamedIsACanceledScan() {
        starter()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emptyList<String>(), accepted)
        // Canceling closes quietly, as with the real scanner.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pictureWithoutQrShowsAnError() {
        val blank = folder.newFile("blank.png").also {
            ImageIO.write(BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", it)
        }
        System.setProperty("britelor.scanner.image", blank.path)

        starter()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("No se pudo leer el QR", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), accepted)
    }
}
