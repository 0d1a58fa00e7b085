/*
 * Follows the bottom bar through its routes and checks three things: the selected tab matches the
 * screen shown, a repeated tap adds no back entry, and the web dashboard hides the bar until Back
 * returns to Profile.
 */
package com.tortavo.owner

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class NavigationTest : AppHarness() {
    @Test
    fun tabsFollowTheRouteAndTheWebDashboardHidesTheBar() {
        launchLoggedIn()
        compose.onNodeWithText("Home").assertIsSelected()
        click("Menu")
        waitFor("Margherita")
        compose.onNodeWithText("Menu").assertIsSelected()
        click("Orders")
        click("Order #1007 — Gia Rossi")
        waitFor("Customer: Gia Rossi")
        compose.onNodeWithText("Orders").assertIsSelected()
        back()
        waitFor("Order #1007 — Gia Rossi")
        // A second tap on the current tab stacks nothing: one back leads Home.
        click("Orders")
        click("Orders")
        back()
        waitFor("Today's orders: 6")
        click("Profile")
        click("Web dashboard")
        // Home is a bar label, so its absence shows the bar is hidden.
        waitGone("Home")
        back()
        waitFor(backend.name)
        compose.onNodeWithText("Profile").assertIsSelected()
    }
}
