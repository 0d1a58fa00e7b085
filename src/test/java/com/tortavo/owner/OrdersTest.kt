package com.tortavo.owner

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test

class OrdersTest : AppHarness() {
    @Test
    fun listPagesFiltersAndSearches() {
        launchLoggedIn()
        click("Orders")
        waitFor("Order #1007 — Gia Rossi")
        waitFor("$15.00 · Pending")
        // The list is newest first, five to a page: #1007 to #1003, then #1002 and #1001 after
        // Load more. #1007's total is 3 × 5.00.
        waitGone("Order #1002 — Ben Cole")
        click("Load more")
        waitFor("Order #1001 — Ana Lima")
        click("Cancelled")
        waitFor("Order #1003 — Cara Diaz")
        waitGone("Order #1007 — Gia Rossi")
        click("All")
        search("ben")
        waitFor("Order #1002 — Ben Cole")
        waitGone("Order #1007 — Gia Rossi")
        search("nobody")
        waitFor("No orders found")
    }

    @Test
    fun detailChangesStatusAndShowsARefusal() {
        launchLoggedIn()
        click("Orders")
        click("Order #1007 — Gia Rossi")
        // Two spaces separate the line text from its price.
        waitFor("3 × Tiramisu  $15.00")
        click("Mark Accepted")
        waitFor("Status: Accepted")
        assertEquals("accepted", backend.orders.first { it.id == 7 }.status)
        // The customer's order is cancelled meanwhile: the server refuses the stale change.
        backend.orders.first { it.id == 7 }.status = "cancelled"
        click("Mark Preparing")
        // No status may follow cancelled, so the back end answers 422 and its message appears.
        waitFor("Order #1007 can't go from cancelled to preparing.")
    }

    @Test
    fun notificationExtraOpensTheOrder() {
        launchLoggedIn(Intent(app, MainActivity::class.java).putExtra("extra_open_order_id", 5))
        waitFor("Customer: Eve Moss")
    }
}
