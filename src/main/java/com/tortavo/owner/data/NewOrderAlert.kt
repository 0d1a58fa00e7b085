package com.tortavo.owner.data

/** A new-order event broadcast on [OrderAlertBus]. */
data class NewOrderAlert(val orderId: Int, val title: String, val body: String)
