/*
 * Tests PairingScanStarter without a camera. The britelor.scanner.image system property names the
 * picture to scan, and accepted collects whatever the starter passes to its accept callback. With
 * no picture the scan must end quietly; with a picture lacking a QR code, a toast reports the
 * error.
 */
package com.britelor.app.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.testing.awaitMain
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.awt.image.BufferedImage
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
    private val accepted = mutableListOf<String>()
    /**
     * Lazy, so the starter is built at its first call inside a test, after that test has set the
     * property.
     */
    private val starter by lazy {
        PairingScanStarter(GmsBarcodeScanning.getClient(context), {}, { accepted += it }, context)
    }

    @After
    fun tearDown() {
        // System properties outlive the test, so this one is cleared to keep it from leaking into
        // the next test.
        System.clearProperty("britelor.scanner.image")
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
            // A new BufferedImage is all black, so the PNG holds no QR code.
            ImageIO.write(BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", it)
        }
        System.setProperty("britelor.scanner.image", blank.path)

        starter()
        awaitMain { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("No se pudo leer el QR", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), accepted)
    }
}
