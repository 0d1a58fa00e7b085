/*
 * Covers sign-in, the credentials SessionManager keeps, and the two ways back to the login screen:
 * a rejected token and logging out. Each is checked through the token SessionManager stores.
 */
package com.tortavo.owner

import com.tortavo.owner.data.SessionManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppHarness() {
    /**
     * Reads the token SessionManager holds now; null means signed out.
     */
    private fun storedToken() = runBlocking { SessionManager(app).tokenFlow.first() }

    @Test
    fun emptyFieldsAndWrongPasswordShowMessages() {
        launch()
        signIn("", "")
        // This message is the app's own, not the back end's "field is required" reply.
        waitFor("Enter your e-mail and password.")
        signIn(backend.email, "wrong")
        waitFor("These credentials do not match our records.")
        assertNull(storedToken())
    }

    @Test
    fun loginOpensMainScreenSavesCredentialsAndSurvivesRestart() {
        launchLoggedIn()
        waitFor("Today's orders: 6")
        assertEquals(backend.email, SessionManager(app).getSavedLoginEmail())
        // The password is kept sealed, not as it was typed.
        assertEquals(backend.password, SessionManager(app).getSavedLoginPassword())
        assertFalse(backend.password in app.getSharedPreferences("tortavo_login_credentials", 0).all.values)
        launch()
        waitFor("Today's orders: 6")
        waitGone("Sign in")
    }

    @Test
    fun rejectedSessionReturnsToLogin() {
        launchLoggedIn()
        // With its token unknown to the back end, the next load on Menu gets a 401.
        backend.tokens.clear()
        click("Menu")
        waitFor("Sign in")
        waitUntil { storedToken() == null }
    }

    @Test
    fun logoutReturnsToLoginAndEndsTheToken() {
        launchLoggedIn()
        click("Profile")
        click("Log out")
        waitFor("Sign in")
        waitUntil { storedToken() == null }
        // Logging out removes the token on the back end, and the single login made only one.
        assertTrue(backend.tokens.isEmpty())
        // The saved credentials fill the form again.
        waitFor(backend.email)
    }
}
