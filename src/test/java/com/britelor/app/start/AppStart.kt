/*
 * Launches MainActivity under Robolectric with native graphics, prints every text on the first
 * idle screen and saves a PNG of the window. The init block is declared before the compose rule,
 * so it runs first. It installs the keystore and copies BRITELOR_BACKEND_URL into
 * britelor.backendUrl before the activity starts. When the variable is unset, the property is left
 * as it was.
 */
package com.britelor.app.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.britelor.app.MainActivity
import com.britelor.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on the JVM host (run by start.sh, not by the test suite): launches
 * MainActivity under Robolectric against the backend named by BRITELOR_BACKEND_URL, prints the
 * screen's text and writes target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    init {
        AndroidKeyStoreStandIn.install()
        System.getenv("BRITELOR_BACKEND_URL")?.let { System.setProperty("britelor.backendUrl", it) }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // Collects every node that has a Text property; one node can carry several text parts, and
        // these are flattened in node order.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("---- screen text ----")
        texts.forEach(::println)
        val root = compose.activity.window.decorView
        // Draws the decor view at its laid-out size into an ARGB_8888 bitmap; the output path is
        // relative to the working directory.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/screen.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${png.absolutePath} ----")
    }
}
