/*
 * Tracks whether the owner is signed in, based on the repository's session token, and while signed
 * in runs background work that raises new-order alerts. The init collector and onLoginSuccess both
 * start the authenticated jobs and FCM token registration, but only when no authenticated job is
 * running. Logout, session expiry and a blank token cancel that work. The loggingOut flag is
 * shared by all these paths and keeps a token that is still present from restoring the signed-in
 * state until onLoginSuccess clears it. Alerts come from OrderAlertBus and from polling pending
 * orders, and one set of order ids per job run keeps either source from alerting twice.
 */
package com.tortavo.owner.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortavo.owner.data.NewOrderAlert
import com.tortavo.owner.data.OrderAlertBus
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.push.currentFcmToken
import com.tortavo.owner.util.UiResult
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class AuthViewModel(private val repository: TortavoRepository) : ViewModel() {

    /**
     * Starts as null until the first token arrives, so observers can tell "not yet known" apart
     * from signed out.
     */
    private val _isLoggedIn = MutableStateFlow<Boolean?>(null)
    val isLoggedIn: StateFlow<Boolean?> = _isLoggedIn.asStateFlow()

    /**
     * With no replay, alerts emitted while nothing collects are dropped; the extra buffer lets up
     * to four alerts wait without suspending the emitter.
     */
    private val _alerts = MutableSharedFlow<NewOrderAlert>(extraBufferCapacity = 4)
    val alerts: SharedFlow<NewOrderAlert> = _alerts.asSharedFlow()

    private var authenticatedJobs: Job? = null
    private var fcmRegistrationJob: Job? = null
    private var logoutJob: Job? = null
    /**
     * Set by logout and cleared only by onLoginSuccess; while it is true, a non-blank token still
     * counts as signed out.
     */
    private var loggingOut = false

    init {
        viewModelScope.launch {
            repository.sessionToken.distinctUntilChanged().collect { token ->
                val loggedIn = !token.isNullOrBlank()

                // Logout clears the token on the IO dispatcher, so a non-blank token can still
                // arrive afterwards; this check keeps the state from flipping back to true.
                if (loggedIn && !loggingOut) {
                    _isLoggedIn.value = true

                    if (authenticatedJobs?.isActive != true) {
                        startAuthenticatedJobs()
                        registerFcmToken()
                    }
                } else {
                    _isLoggedIn.value = false

                    cancelAuthenticatedJobs()
                }
            }
        }
    }

    fun onLoginSuccess() {
        loggingOut = false
        _isLoggedIn.value = true

        if (authenticatedJobs?.isActive != true) {
            startAuthenticatedJobs()
            registerFcmToken()
        }
    }

    fun logout() {
        // Repeated logout calls return early once both flags already show signed out.
        if (loggingOut && _isLoggedIn.value == false) return

        loggingOut = true
        _isLoggedIn.value = false

        cancelAuthenticatedJobs()
        logoutJob?.cancel()

        logoutJob = viewModelScope.launch(Dispatchers.IO) {
            repository.logout()
        }
    }

    /** The server rejected the session: it ends as a logout does. */
    fun onSessionExpired() = logout()

    /**
     * Each start creates a fresh seenOrderIds set, so ids seen in an earlier session can raise
     * alerts again.
     */
    private fun startAuthenticatedJobs() {
        cancelAuthenticatedJobs()

        authenticatedJobs = viewModelScope.launch(Dispatchers.IO) {
            supervisorScope {
                // Both child coroutines add to this set from IO threads, hence the synchronized
                // wrapper.
                val seenOrderIds = Collections.synchronizedSet(mutableSetOf<Int>())

                launch {
                    OrderAlertBus.alerts.collect { alert ->
                        if (alert.orderId > 0 && seenOrderIds.add(alert.orderId)) {
                            _alerts.emit(alert)
                        }
                    }
                }

                launch {
                    var firstPollCompleted = false

                    while (isActive) {
                        // The first poll runs 30 seconds after start, not immediately.
                        delay(30_000)

                        try {
                            val result = repository.orders(status = "pending")

                            if (result is UiResult.Success) {
                                val orders = result.data.data
                                val pendingIds = orders.map { order -> order.id }

                                // The first successful poll only records orders that are already
                                // pending, without alerting; for example, ids [5, 7] are stored
                                // silently, and a later result of [5, 7, 9] alerts only for 9.
                                if (!firstPollCompleted) {
                                    seenOrderIds.addAll(pendingIds)
                                    firstPollCompleted = true
                                } else {
                                    val newOrders = orders.filter { order ->
                                        !seenOrderIds.contains(order.id)
                                    }

                                    newOrders.forEach { order ->
                                        if (seenOrderIds.add(order.id)) {
                                            val orderNumber = order.orderNumber ?: order.id
                                            val currencySymbol = order.currencySymbol ?: ""
                                            // Uses the default locale, so a total of 12.5 becomes
                                            // "12.50" where the decimal separator is a point.
                                            val totalText =
                                                String.format("%.2f", order.total)

                                            _alerts.emit(
                                                NewOrderAlert(
                                                    orderId = order.id,
                                                    title = "New Order Received",
                                                    body = "Order #$orderNumber — $currencySymbol$totalText"
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        } catch (e: CancellationException) {
                            // Rethrowing lets cancellation stop the loop instead of being
                            // swallowed by the catch below.
                            throw e
                        } catch (_: Exception) {
                            // Ignore temporary polling failures and retry on the next cycle.
                        }
                    }
                }
            }
        }
    }

    private fun registerFcmToken() {
        fcmRegistrationJob?.cancel()

        fcmRegistrationJob = viewModelScope.launch(Dispatchers.IO) {
            val token = currentFcmToken()

            // Re-checked after the suspending token fetch, because a logout may have happened
            // during it.
            if (!token.isNullOrBlank() && isActive && !loggingOut) {
                repository.registerFcmToken(token)
            }
        }
    }

    /**
     * Clearing the references makes the isActive != true guards treat the work as stopped.
     */
    private fun cancelAuthenticatedJobs() {
        authenticatedJobs?.cancel()
        authenticatedJobs = null

        fcmRegistrationJob?.cancel()
        fcmRegistrationJob = null
    }

    override fun onCleared() {
        cancelAuthenticatedJobs()
        logoutJob?.cancel()

        super.onCleared()
    }
}
