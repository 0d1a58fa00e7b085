/*
 * The start: does the host's part (Robolectric stands in for the device) against the
 * RestaurantBackend stand-in, launches MainActivity, prints the screen's texts and writes
 * target/start.png.
 */
package com.tortavo.owner.stubs

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.tortavo.owner.MainActivity
import com.tortavo.owner.R
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Serves the backend at the host and port of api_base_url, waits up to ten seconds for any text
 * node, prints each node's texts comma-joined, and stops the backend after the screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val backend = RestaurantBackend().apply { start(app.getString(R.string.api_base_url)) }
        // The device's FirebaseInitProvider; Robolectric creates no providers before the app.
        FirebaseApp.initializeApp(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            compose.waitUntil(10_000) { compose.onAllNodes(texts).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(texts).fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
            FileOutputStream("target/start.png").use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        backend.stop()
    }
}
