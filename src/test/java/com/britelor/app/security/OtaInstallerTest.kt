/*
 * Checks that an update whose downloaded bytes don't match the expected SHA-256 is refused.
 * MockWebServer serves the fixed byte body once per enqueued response. apkSha is the lowercase hex
 * digest of those bytes, the form the ChecksumMismatch result reports as the actual value.
 * download is called directly first. installFromUrl then needs its own enqueued response, since
 * the first one was consumed.
 */
package com.britelor.app.security

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.britelor.app.testing.awaitMain
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtaInstallerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val apk = "not really a package, but bytes to check".repeat(500).toByteArray()
    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters; "00".repeat(32) has the
     * same length but differs from this value.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val otaDir get() = File(context.cacheDir, "ota")

    @Before
    fun setUp() {
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        server.start()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun url() = server.url("/api/v1/ota/files/britelor-0.2.16.apk").toString()

    @Test
    fun wrongChecksumIsRefusedAndNothingKept() {
        val result = OtaInstaller.download(context, url(), "00".repeat(32))

        assertEquals(OtaInstaller.OtaDownload.ChecksumMismatch("00".repeat(32), apkSha), result)
        // Nothing of the refused download may remain in the cache's ota directory; orEmpty covers
        // the directory not existing at all.
        assertTrue(otaDir.listFiles().orEmpty().isEmpty())

        // Asked to install, the app says the refusal and starts no installer.
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        OtaInstaller.installFromUrl(context, url(), "00".repeat(32))
        // The refusal is reported later as a toast, so awaitMain runs the main looper until one is
        // shown or ten seconds pass.
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("La suma de verificacion SHA-256 no coincide: actualizacion descartada", ShadowToast.getTextOfLatestToast())
        // No activity was started, so no installer was launched for the rejected file.
        assertNull(shadowOf(context as Application).nextStartedActivity)
    }
}
