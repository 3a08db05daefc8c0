/*
 * Walks the vault through one session. A wrong vault PIN is rejected and the app PIN opens it. A
 * PNG and a text file are then imported through the system document picker, renamed, exported and
 * deleted. import and rename drive the screen by its button texts, and click picks the row by
 * index because each row has its own Nome, Export and Delete buttons. Rows list newest first, so
 * indexes shift as files are added.
 */
package com.britelor.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.britelor.app.testing.BackendRule
import com.britelor.app.testing.appComposeRule
import com.britelor.app.testing.logInAndUnlock
import com.britelor.app.testing.waitForText
import java.io.ByteArrayOutputStream
import java.io.File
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
class VaultModuleTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * Takes the index-th node with the text and scrolls to it before clicking, since it may be off
     * screen.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
    /**
     * Counts nodes described as Thumb, that is, rows that show a thumbnail.
     */
    private fun thumbs() = compose.onAllNodesWithContentDescription("Thumb").fetchSemanticsNodes().size

    /** "Importar archivo", answered in the system picker with a document of [bytes]. */
    private fun import(name: String, bytes: ByteArray) {
        val file = File(compose.activity.cacheDir, name).apply { writeBytes(bytes) }
        click("Importar archivo")
        val picker = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val uri = FileProvider.getUriForFile(compose.activity, "com.britelor.app.fileprovider", file)
        // The captured picker request is answered with RESULT_OK and the file's content URI, as if
        // the user had chosen it.
        shadowOf(compose.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForText("Importado como")
    }

    private fun rename(index: Int, name: String) {
        click("Nome", index)
        compose.onNodeWithText("Nuevo nombre").performTextClearance()
        compose.onNodeWithText("Nuevo nombre").performTextInput(name)
        click("Guardar nombre")
    }

    @Test
    fun theVaultOpensWithTheAppPinAndKeepsImportedFilesThroughRenameExportAndDelete() {
        compose.logInAndUnlock(pin = "1234")
        compose.onNodeWithText("Vault").performClick()
        compose.onNodeWithText("PIN del vault").performTextInput("9999")
        click("Abrir vault")
        compose.waitForText("PIN incorrecto")
        compose.onNodeWithText("PIN del vault").performTextInput("1234")
        click("Abrir vault")
        compose.waitForText("El vault esta vacio.")

        // A real 200x120 PNG, so the vault has an image it can make a thumbnail of.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        import("photo.png", png.toByteArray())
        rename(0, "foto")
        compose.waitForText("foto")
        // 600 bytes of text: 15 characters repeated 40 times.
        val notes = "notas privadas ".repeat(40).toByteArray()
        import("notes.txt", notes)
        // Newest first: the notes are row 0, and only the image has a thumbnail.
        compose.waitUntil { compose.onAllNodesWithText("Nome").fetchSemanticsNodes().size == 2 }
        assertEquals(1, thumbs())
        // foto is already taken by the image, so this rename must fail.
        rename(0, "foto")
        compose.waitForText("No se pudo renombrar: nombre vacio o ya usado")
        rename(0, "notas")
        compose.waitForText("notas")

        click("Export", 0)
        // The started activity wraps the SEND intent in EXTRA_INTENT, as a chooser does, and its
        // stream must give back the notes' exact bytes.
        val send = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.britelor.app.fileprovider", stream.authority)
        assertArrayEquals(notes, compose.activity.contentResolver.openInputStream(stream)!!.use { it.readBytes() })

        // Row 1 is the older image; once it is gone, no thumbnail remains.
        click("Delete", 1)
        compose.waitForText("Eliminado: foto")
        assertEquals(0, thumbs())
        click("Delete", 0)
        compose.waitForText("El vault esta vacio.")
    }
}
