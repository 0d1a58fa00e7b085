/*
 * Checks the Profile screen's owner data, the mail intent from Contact support, and the web
 * dashboard's loaded address and Back button.
 */
package com.tortavo.owner

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppHarness() {
    /**
     * Searches the view tree depth first for the first WebView and gives null if there is none.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    @Test
    fun showsTheOwnerAndContactsSupport() {
        launchLoggedIn()
        click("Profile")
        waitFor(backend.name)
        waitFor(backend.email)
        click("Contact support")
        // Robolectric records started activities instead of opening them, so the mail intent can
        // be read back.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:" + app.getString(R.string.support_email), intent.dataString)
    }

    @Test
    fun webDashboardOpensItsAddressAndGoesBack() {
        launchLoggedIn()
        click("Profile")
        click("Web dashboard")
        scenario!!.onActivity {
            assertEquals(app.getString(R.string.web_dashboard_url), shadowOf(it.window.decorView.webView()).lastLoadedUrl)
        }
        // The Back button, found by its content description, must lead to Profile, shown by the
        // owner's e-mail.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor(backend.email)
    }
}
