/*
 * A single shared flow carries NewOrderAlert events from any poster to every current collector of
 * alerts. With no collector, posted alerts are discarded rather than replayed.
 */
package com.tortavo.owner.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide bus for new-order events. Posting never suspends; events are
 * buffered up to a small capacity and dropped when no room is left.
 */
object OrderAlertBus {
    private val _alerts = MutableSharedFlow<NewOrderAlert>(extraBufferCapacity = 4)
    val alerts: SharedFlow<NewOrderAlert> = _alerts.asSharedFlow()

    fun post(alert: NewOrderAlert) {
        _alerts.tryEmit(alert)
    }
}
