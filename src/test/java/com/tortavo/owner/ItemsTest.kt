/*
 * Walks the Menu tab through paging, search and the availability switch, then checks the switch
 * after leaving the tab and returning.
 */
package com.tortavo.owner

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Test

class ItemsTest : AppHarness() {
    @Test
    fun searchPageAndSwitchAvailability() {
        launchLoggedIn()
        click("Menu")
        waitFor("Risotto")
        // Five items fit on a page, so Tiramisu, the sixth, needs Load more.
        waitGone("Tiramisu")
        click("Load more")
        waitFor("Tiramisu")
        search("tira")
        waitGone("Risotto")
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil { backend.items.first { it.name == "Tiramisu" }.isAvailable == 0 }
        click("Home")
        click("Menu")
        waitFor("Tiramisu")
        compose.onNode(isToggleable()).assertIsOff()
    }
}
