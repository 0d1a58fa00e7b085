/*
 * Base class for Robolectric UI tests that drive the real MainActivity. Before each test it starts
 * RestaurantBackend at the app's configured API base URL, initialises Firebase, installs
 * AndroidKeyStoreStandIn and clears the saved session. After each test it closes the activity and
 * stops the backend. Tests launch the activity and then use the helpers, which find nodes by
 * visible text and wait on Compose until those nodes appear or vanish.
 */
package com.tortavo.owner

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.tortavo.owner.data.SessionManager
import com.tortavo.owner.stubs.AndroidKeyStoreStandIn
import com.tortavo.owner.stubs.RestaurantBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app as its host would, against the RestaurantBackend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    @get:Rule
    val compose = createEmptyComposeRule()
    val backend = RestaurantBackend()
    val app: Application = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startBackend() {
        // Listens where the app's Retrofit client points, so the app's requests reach this
        // backend.
        backend.start(app.getString(R.string.api_base_url))
        FirebaseApp.initializeApp(app)
        AndroidKeyStoreStandIn.install()
        // The DataStore outlives Robolectric's application from one test to the next.
        runBlocking { SessionManager(app).clear() }
    }

    @After
    fun stop() {
        scenario?.close()
        backend.stop()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        // Only one activity is open at a time; a second launch replaces the first.
        scenario?.close()
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Counts matching nodes in the whole tree and returns once at least one exists, or fails after
     * timeout milliseconds; substring allows partial matches.
     */
    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 5_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        waitFor(text)
        // onNodeWithText needs exactly one match, so the text must be unique on screen.
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    fun search(text: String) {
        // Expects the screen to have a single editable text field, such as a list's search box;
        // the new text is then sent with the Search icon.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Search").performClick()
    }

    fun back() {
        compose.waitForIdle()
        // Goes through the activity's dispatcher, so Compose BackHandlers and the navigation back
        // stack receive it.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    fun signIn(email: String, password: String) {
        waitFor("Sign in")
        // The fields are found by their label text.
        compose.onNodeWithText("E-mail").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
        click("Sign in")
    }

    /** Launches the app and logs in as the stand-in's owner, up to the main screen's bottom bar. */
    fun launchLoggedIn(intent: Intent = Intent(app, MainActivity::class.java)) {
        launch(intent)
        signIn(backend.email, backend.password)
        // The bottom bar's Profile tab label appears only once the main screen is up.
        waitFor("Profile")
    }

    fun waitUntil(timeout: Long = 5_000, condition: () -> Boolean) = compose.waitUntil(timeout, condition)

    /**
     * Uses Compose's default timeout rather than the 5 seconds the other helpers use.
     */
    fun waitGone(text: String) = compose.waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
}
