/*
 * Plain data classes that Gson reads from and writes to the API's JSON. The *Request types are
 * sent, and the rest are replies. Order and item lists share Page, which ListViewModel uses to
 * tell when the last page has been reached.
 */
package com.tortavo.owner.data.model

// Gson bodies of TortavoApiService; ServiceLocator maps fields to snake_case JSON names.

data class ApiError(val message: String?, val errors: Map<String, List<String>>?)

data class LoginRequest(val email: String, val password: String, val deviceName: String)

data class LoginResponse(val token: String, val user: OwnerUser)

data class OwnerUser(val name: String, val email: String)

data class FcmTokenRequest(val token: String)

/** Figures of the dashboard; [statusCounts] counts the orders of each status. */
data class DashboardResponse(
    val todayOrders: Int,
    val todayRevenue: Double,
    val currencySymbol: String?,
    val statusCounts: Map<String, Int>,
)

/** One page of a list, as the server pages it. */
interface Page<T> {
    val data: List<T>
    /**
     * Number of the last page; a list keeps offering more pages while the page it loaded is below
     * this number.
     */
    val lastPage: Int
}

data class OrderListResponse(override val data: List<OrderSummary>, override val lastPage: Int) : Page<OrderSummary>

data class OrderSummary(
    val id: Int,
    val orderNumber: String?,
    val customerName: String,
    val currencySymbol: String?,
    val total: Double,
    val status: String,
)

/**
 * price is per unit; the detail screen shows price times quantity for each line.
 */
data class OrderLine(val name: String, val quantity: Int, val price: Double)

/** [nextStatuses] are the statuses that the server accepts after the current one. */
data class OrderDetail(
    val id: Int,
    val orderNumber: String?,
    val status: String,
    val customerName: String,
    val lines: List<OrderLine>,
    val currencySymbol: String?,
    val total: Double,
    val nextStatuses: List<String>,
)

data class UpdateOrderStatusRequest(val status: String)

/**
 * 0 means open; the dashboard treats any other value as closed.
 */
data class RestaurantStatusResponse(val restaurantClosed: Int, val closedMessage: String?)

/**
 * Uses the same open/closed integer as RestaurantStatusResponse, and closedMessage may be null.
 */
data class UpdateRestaurantStatusRequest(val restaurantClosed: Int, val closedMessage: String?)

data class ItemListResponse(override val data: List<ItemSummary>, override val lastPage: Int) : Page<ItemSummary>

/**
 * isAvailable is 1 when the item is on sale; the screen shows any other value as unavailable.
 */
data class ItemSummary(val id: Int, val name: String, val price: Double, val currencySymbol: String?, val isAvailable: Int)

data class UpdateItemAvailabilityRequest(val isAvailable: Int)
