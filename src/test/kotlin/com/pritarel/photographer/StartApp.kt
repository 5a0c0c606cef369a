/*
 * Runs the app once under Robolectric against an in-process backend loaded with the example seed,
 * and reports the first screen. The rule chain fixes the order: the outer resource starts the
 * server and publishes its base url as a system property before the Compose rule launches
 * MainActivity, and stops the server afterwards. The test prints every text in the semantics tree
 * and, only in native graphics mode, copies the window into a bitmap saved as PNG.
 */
package com.pritarel.photographer

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.pritarel.stubs.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (`./start`, not part of `mvn test`): the stubs/ backend on a free loopback port with the
 * example seed, then MainActivity against it. Prints the texts of the first screen; in native graphics mode
 * (x86_64) it also writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val server = StubServer(StubServer.loadSeed("stubs/seed.json"))
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // start() with no port binds a free port on 127.0.0.1.
            server.start()
            System.setProperty("pritarel.baseUrl", server.baseUrl)
        }
        override fun after() = server.stop()
    }).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        println("Backend stand-in: ${server.baseUrl}")
        println("First screen:")
        // The unmerged tree lists each text node on its own; Text holds a list per node, hence the
        // flatMap.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val window = compose.activity.window
            val view = window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The copy is finished on the main looper, which Robolectric runs only when idled, so
            // the looper is idled before the bitmap is written.
            PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
            ShadowLooper.idleMainLooper()
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        }
    }
}
