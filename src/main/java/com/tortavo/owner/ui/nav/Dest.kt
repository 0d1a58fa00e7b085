/*
 * Route strings for the NavHost destinations and the bottom bar's tabs; the build functions fill
 * in the placeholders for navigate calls.
 */
package com.tortavo.owner.ui.nav

/** The routes of the main screen. */
sealed class Dest(val route: String) {
    data object Dashboard : Dest("dashboard")

    /** An empty or missing status lists every order. */
    data object Orders : Dest("orders?status={status}") {
        /**
         * build("pending") gives orders?status=pending.
         */
        fun build(status: String) = "orders?status=$status"
    }

    data object OrderDetail : Dest("orders/{orderId}") {
        /**
         * build(42) gives orders/42.
         */
        fun build(id: Int) = "orders/$id"
    }

    data object Items : Dest("items")
    data object Profile : Dest("profile")

    /** Shares the Dashboard tab's prefix; TortavoAppRoot hides the bar on it. */
    data object WebDashboard : Dest("dashboard/web")
}

/**
 * Each tab opens its Dest's route. ORDERS opens the pattern with its placeholder, which
 * OrdersViewModel reads as no filter.
 */
enum class BottomTab(val dest: Dest, val label: String) {
    HOME(Dest.Dashboard, "Home"),
    ORDERS(Dest.Orders, "Orders"),
    MENU(Dest.Items, "Menu"),
    PROFILE(Dest.Profile, "Profile"),
}
