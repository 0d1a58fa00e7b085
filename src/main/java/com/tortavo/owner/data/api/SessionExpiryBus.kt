/*
 * Holds a single replaceable callback that the HTTP interceptor fires when the server rejects the
 * session.
 */
package com.tortavo.owner.data.api

/** Tells the UI that the server rejected the session (a 401 on any call but login). */
object SessionExpiryBus {
    @Volatile
    var listener: (() -> Unit)? = null

    /**
     * JvmName avoids a clash with the property's generated setter, which has the same JVM
     * signature.
     */
    @JvmName("replaceListener")
    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    /**
     * Runs on the thread of the failing request; with no listener set, the event is dropped.
     */
    fun sessionExpired() {
        listener?.invoke()
    }
}
