/*
 * Wraps every owner-facing backend call in safeApiCall so callers get a UiResult instead of raw
 * responses, and ties the login session to SessionManager. login stores the token and user details
 * only when the call succeeds, and logout clears them afterwards, so sessionToken observers see
 * the change. Saved login credentials are kept apart from the session and are written only when a
 * caller asks.
 */
package com.tortavo.owner.data.repo

import android.os.Build
import android.util.Log
import com.tortavo.owner.data.SessionManager
import com.tortavo.owner.data.api.TortavoApiService
import com.tortavo.owner.data.model.FcmTokenRequest
import com.tortavo.owner.data.model.LoginRequest
import com.tortavo.owner.data.model.LoginResponse
import com.tortavo.owner.data.model.UpdateItemAvailabilityRequest
import com.tortavo.owner.data.model.UpdateOrderStatusRequest
import com.tortavo.owner.data.model.UpdateRestaurantStatusRequest
import com.tortavo.owner.util.UiResult
import com.tortavo.owner.util.safeApiCall
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import java.util.UUID

class TortavoRepository(
    private val api: TortavoApiService,
    private val sessionManager: SessionManager,
) {
    /**
     * Reads straight from sessionManager, so it changes only through saveSession in login and
     * clear in logout.
     */
    val sessionToken: Flow<String?> = sessionManager.tokenFlow

    suspend fun login(email: String, password: String): UiResult<LoginResponse> {
        // A new six-character suffix from a random UUID is taken on every login, so each sign-in
        // sends a different device name, for example "android-Pixel 7-3f9a1c".
        val deviceName = "android-${Build.MODEL}-${UUID.randomUUID().toString().take(6)}"
        val result = safeApiCall { api.login(LoginRequest(email, password, deviceName)) }

        if (result is UiResult.Success) {
            // A failed login writes nothing, so any earlier session stays as it was.
            sessionManager.saveSession(result.data.token, result.data.user.name, result.data.user.email)
        }
        return result
    }

    fun savedLoginEmail(): String? = sessionManager.getSavedLoginEmail()

    fun savedLoginPassword(): String? = sessionManager.getSavedLoginPassword()

    /**
     * login never calls this, so credentials are remembered only when the caller chooses to.
     */
    fun saveLoginCredentials(email: String, password: String) {
        sessionManager.saveLoginCredentials(email, password)
    }

    /** Ends the token on the server, then here; a cancelled caller (a closed screen) cuts neither short. */
    suspend fun logout() = withContext(NonCancellable) {
        safeApiCall { api.logout() }
        // The server result is thrown away, so the local session is cleared even when the server
        // call fails.
        sessionManager.clear()
    }

    suspend fun dashboard() = safeApiCall { api.dashboard() }

    suspend fun orders(status: String, search: String? = null, page: Int = 1) =
        safeApiCall { api.orders(orderStatus = status, search = search, page = page) }

    suspend fun orderDetails(id: Int) = safeApiCall { api.orderDetails(id) }

    suspend fun updateOrderStatus(id: Int, status: String) =
        safeApiCall { api.updateOrderStatus(id, UpdateOrderStatusRequest(status)) }

    suspend fun restaurantStatus() = safeApiCall { api.restaurantStatus() }

    suspend fun updateRestaurantStatus(online: Boolean, closedMessage: String?) =
        safeApiCall {
            api.updateRestaurantStatus(
                UpdateRestaurantStatusRequest(
                    restaurantClosed = if (online) 0 else 1,
                    closedMessage = closedMessage,
                )
            )
        }

    suspend fun items(search: String? = null, page: Int = 1) =
        safeApiCall { api.items(search = search, page = page) }

    suspend fun updateItemAvailability(id: Int, available: Boolean) =
        safeApiCall { api.updateItemAvailability(id, UpdateItemAvailabilityRequest(if (available) 1 else 0)) }

    suspend fun me() = safeApiCall { api.me() }

    suspend fun registerFcmToken(token: String): UiResult<Unit> =
        // Logs the raw HTTP outcome of the registration call
        safeApiCall({ response ->
            Log.d("FCM_DEBUG", "registerFcmToken HTTP ${response.code()} success=${response.isSuccessful}")
        }) { api.registerFcmToken(FcmTokenRequest(token)) }
}
