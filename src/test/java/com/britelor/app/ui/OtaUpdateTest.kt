/*
 * Checks the update path end to end. After login the home screen offers a newer version, and the
 * test scrolls to the install button and clicks it. It then waits for the installer intent and
 * checks that the intent views an APK through the app's FileProvider, with bytes equal to the file
 * the backend serves.
 */
package com.britelor.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.awaitMain
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.waitForText
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OtaUpdateTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    @Test
    fun aNewerVersionAtLoginIsOfferedAndInstallHandsTheCheckedPackageToTheInstaller() {
        compose.logInAndUnlock()
        // The stand-in's manifest offers 0.2.16; this build is 0.2.15-retrust.
        compose.waitForText("Nueva version disponible: 0.2.16")
        compose.onNodeWithTag("home_list").performScrollToNode(hasText("Instalar actualizacion"))
        compose.onNodeWithText("Instalar actualizacion").performClick()

        // The download and its SHA-256 check run on their own thread, then the installer starts.
        var installer: Intent? = null
        // Polls the main thread until the app starts an activity, keeping that intent in
        // installer.
        awaitMain { shadowOf(compose.activity.application).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // The package reaches the installer as a content URI of the app's FileProvider, not as a
        // file path.
        assertEquals("com.britelor.app.fileprovider", installer!!.data!!.authority)
        // The same file fetched straight from the backend, as the reference for a byte-for-byte
        // comparison.
        val served = OkHttpClient().newCall(Request.Builder().url("${backend.stub.baseUrl}ota/files/britelor-0.2.16.apk").build())
            .execute().use { it.body!!.bytes() }
        assertArrayEquals(served, compose.activity.contentResolver.openInputStream(installer!!.data!!)!!.use { it.readBytes() })
    }
}
