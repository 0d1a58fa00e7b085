package com.tortavo.owner

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppHarness() {
    @Test
    fun figuresCountTheOrdersAndOpenTheFilteredList() {
        launchLoggedIn()
        // Order 1 was placed yesterday, so six of the seven count. Revenue skips cancelled #1003:
        // 17 + 13.5 + 14.5 + 22 + 15 = 82.
        waitFor("Today's orders: 6")
        waitFor("Today's revenue: $82.00")
        // Status counts cover every order, so Delivered is 2, counting yesterday's #1001. The
        // click opens the list filtered to delivered.
        click("Delivered: 2")
        waitFor("Order #1002 — Ben Cole")
        compose.onNodeWithText("Delivered").assertIsSelected()
        waitGone("Order #1007 — Gia Rossi")
    }

    @Test
    fun closingWithAMessageAndOpeningAgainShowTheKeptState() {
        launchLoggedIn()
        waitFor("Restaurant open")
        compose.onNodeWithText("Closed message").performTextReplacement("Back at six")
        compose.onNode(isToggleable()).performClick()
        waitFor("Restaurant closed")
        waitFor("Back at six")
        assertEquals(1 to "Back at six", backend.restaurantClosed to backend.closedMessage)
        compose.onNode(isToggleable()).performClick()
        waitFor("Restaurant open")
        assertEquals(0, backend.restaurantClosed)
    }
}
