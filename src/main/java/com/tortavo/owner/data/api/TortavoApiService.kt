/*
 * Retrofit interface for the owner app's HTTP API, with every call a suspend function that returns
 * a Retrofit Response, so HTTP error codes come back as values for the caller to check, while
 * network failures still throw. The calls cover the session (login, current user, push token,
 * logout), the dashboard, paged order lists with order detail and status updates, paged item lists
 * with availability toggles, and the restaurant's open status. Paths carry no leading slash, so
 * they resolve against the base URL of the Retrofit instance.
 */
package com.tortavo.owner.data.api

import com.tortavo.owner.data.model.DashboardResponse
import com.tortavo.owner.data.model.FcmTokenRequest
import com.tortavo.owner.data.model.ItemListResponse
import com.tortavo.owner.data.model.ItemSummary
import com.tortavo.owner.data.model.LoginRequest
import com.tortavo.owner.data.model.LoginResponse
import com.tortavo.owner.data.model.OrderDetail
import com.tortavo.owner.data.model.OrderListResponse
import com.tortavo.owner.data.model.OwnerUser
import com.tortavo.owner.data.model.RestaurantStatusResponse
import com.tortavo.owner.data.model.UpdateItemAvailabilityRequest
import com.tortavo.owner.data.model.UpdateOrderStatusRequest
import com.tortavo.owner.data.model.UpdateRestaurantStatusRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TortavoApiService {

    @POST("api/user/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("api/user/me")
    suspend fun me(): Response<OwnerUser>

    /**
     * Unit responses mean any body the server sends back is ignored, and only the status code
     * matters.
     */
    @POST("api/user/fcm-token")
    suspend fun registerFcmToken(@Body request: FcmTokenRequest): Response<Unit>

    @POST("api/user/logout")
    suspend fun logout(): Response<Unit>

    @GET("api/user/dashboard")
    suspend fun dashboard(): Response<DashboardResponse>

    /**
     * Retrofit leaves out null query parameters, so a call with no arguments requests only page 1
     * of all orders.
     */
    @GET("api/user/orders")
    suspend fun orders(
        @Query("order_status") orderStatus: String? = null,
        @Query("search") search: String? = null,
        @Query("page") page: Int = 1,
    ): Response<OrderListResponse>

    @GET("api/user/orders/{id}")
    suspend fun orderDetails(@Path("id") id: Int): Response<OrderDetail>

    /**
     * The server's copy of the changed order is returned, so the caller can update its view
     * without fetching the order again.
     */
    @POST("api/user/orders/{id}/status")
    suspend fun updateOrderStatus(
        @Path("id") id: Int,
        @Body request: UpdateOrderStatusRequest,
    ): Response<OrderDetail>

    @GET("api/user/items")
    suspend fun items(
        @Query("search") search: String? = null,
        @Query("page") page: Int = 1,
    ): Response<ItemListResponse>

    @POST("api/user/items/{id}/availability")
    suspend fun updateItemAvailability(
        @Path("id") id: Int,
        @Body request: UpdateItemAvailabilityRequest,
    ): Response<ItemSummary>

    @GET("api/user/restaurant/status")
    suspend fun restaurantStatus(): Response<RestaurantStatusResponse>

    /**
     * This uses the same path as restaurantStatus, told apart only by POST versus GET.
     */
    @POST("api/user/restaurant/status")
    suspend fun updateRestaurantStatus(
        @Body request: UpdateRestaurantStatusRequest,
    ): Response<RestaurantStatusResponse>
}
