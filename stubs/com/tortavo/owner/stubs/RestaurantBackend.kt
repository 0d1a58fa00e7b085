/*
 * Stand-in for the restaurant back end, which can't be had here: every path of the app's
 * TortavoApiService, answered from data kept in memory, on okhttp's MockWebServer.
 */
package com.tortavo.owner.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.time.LocalDate
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Routes each request by the path left after /api/user/: login checks the fixed email and password
 * and adds a random token to tokens, and every other path answers 401 unless its Bearer token is
 * in that set. Orders are filtered by the order_status and search query values and items by
 * search; orders are listed newest id first, and both are cut into pages of PER_PAGE rows. A
 * status change is accepted only when NEXT lists it for the current status; otherwise the reply is
 * 422 with the message under errors.status. Writes change the in-memory orders, items and closed
 * state, and gson gives the JSON snake_case field names. dispatch and placeOrder are synchronized,
 * so orders can be placed while requests are being served.
 */
class RestaurantBackend : Dispatcher() {
    data class Line(val name: String, val quantity: Int, val price: Double)

    class Order(val id: Int, val customerName: String, var status: String, val lines: List<Line>, @Transient val placedOn: LocalDate = LocalDate.now()) {
        val orderNumber = "${1000 + id}"
        val currencySymbol = CURRENCY
        val total = lines.sumOf { it.quantity * it.price }
    }

    class Item(val id: Int, val name: String, val price: Double, var isAvailable: Int = 1) {
        val currencySymbol = CURRENCY
    }

    val email = "owner@tortavo.test"
    val password = "secret"
    val name = "Olivia Owner"
    val orders = mutableListOf(
        Order(1, "Ana Lima", "delivered", listOf(Line("Margherita", 2, 9.5)), LocalDate.now().minusDays(1)),
        Order(2, "Ben Cole", "delivered", listOf(Line("Lasagne", 1, 12.0), Line("Tiramisu", 1, 5.0))),
        Order(3, "Cara Diaz", "cancelled", listOf(Line("Calzone", 1, 11.0))),
        Order(4, "Dev Patel", "ready", listOf(Line("Risotto", 1, 13.5))),
        Order(5, "Eve Moss", "preparing", listOf(Line("Margherita", 1, 9.5), Line("Cola", 2, 2.5))),
        Order(6, "Finn Ward", "accepted", listOf(Line("Carbonara", 2, 11.0))),
        Order(7, "Gia Rossi", "pending", listOf(Line("Tiramisu", 3, 5.0))),
    )
    val items = mutableListOf(
        Item(1, "Margherita", 9.5), Item(2, "Calzone", 11.0), Item(3, "Lasagne", 12.0), Item(4, "Carbonara", 11.0),
        Item(5, "Risotto", 13.5), Item(6, "Tiramisu", 5.0), Item(7, "Cola", 2.5, isAvailable = 0),
    )
    var restaurantClosed = 0
    var closedMessage: String? = null
    val tokens = mutableSetOf<String>()
    val pushTokens = mutableListOf<String>()

    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Listens at the host and port of [baseUrl], the app's base-URL setting. */
    fun start(baseUrl: String) = baseUrl.toHttpUrl().let { server.start(InetAddress.getByName(it.host), it.port) }

    fun stop() = server.shutdown()

    /** A customer places a new pending order; returns its id. */
    @Synchronized
    fun placeOrder(customerName: String, vararg lines: Line): Int =
        Order(orders.maxOf { it.id } + 1, customerName, "pending", lines.toList()).also { orders += it }.id

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.removePrefix("/api/user/").split("/")
        val query = { name: String -> request.requestUrl!!.queryParameter(name).orEmpty() }
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val field = { name: String -> body[name]?.takeIf { !it.isJsonNull }?.asString }
        if (path == listOf("login")) return login(field("email"), field("password"))
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens) return reply(401, mapOf("message" to "Unauthenticated."))
        val post = request.method == "POST"
        val order = if (path[0] == "orders" && path.size > 1) orders.find { it.id.toString() == path[1] } ?: return notFound() else null
        return when {
            path == listOf("me") -> reply(200, mapOf("name" to name, "email" to email))
            path == listOf("logout") -> reply(200, mapOf("message" to "Logged out.")).also { tokens -= token!! }
            path == listOf("fcm-token") -> reply(200, mapOf("message" to "Token saved.")).also { pushTokens += field("token")!! }
            path == listOf("dashboard") -> dashboard()
            path == listOf("orders") -> page(
                orders.filter { query("order_status").isEmpty() || it.status == query("order_status") }
                    .filter { query("search").let { s -> it.orderNumber.contains(s) || it.customerName.contains(s, ignoreCase = true) } }
                    .sortedByDescending { it.id },
                query("page"),
            )
            order != null && path.size == 2 -> detail(order)
            order != null && path.getOrNull(2) == "status" && post -> {
                val status = field("status")
                if (status !in NEXT[order.status].orEmpty()) {
                    val error = "Order #${order.orderNumber} can't go from ${order.status} to $status."
                    return reply(422, mapOf("message" to error, "errors" to mapOf("status" to listOf(error))))
                }
                order.status = status!!
                detail(order)
            }
            path == listOf("items") -> page(items.filter { it.name.contains(query("search"), ignoreCase = true) }, query("page"))
            path[0] == "items" && path.getOrNull(2) == "availability" && post -> {
                val item = items.find { it.id.toString() == path[1] } ?: return notFound()
                item.isAvailable = field("is_available")!!.toInt()
                reply(200, item)
            }
            path == listOf("restaurant", "status") -> {
                if (post) {
                    restaurantClosed = field("restaurant_closed")!!.toInt()
                    closedMessage = field("closed_message")
                }
                reply(200, mapOf("restaurant_closed" to restaurantClosed, "closed_message" to closedMessage))
            }
            else -> notFound()
        }
    }

    private fun login(email: String?, password: String?): MockResponse {
        val errors = mapOf("email" to email, "password" to password).filterValues { it.isNullOrBlank() }
            .mapValues { listOf("The ${it.key} field is required.") }
        if (errors.isNotEmpty()) return reply(422, mapOf("message" to "The given data was invalid.", "errors" to errors))
        if (email != this.email || password != this.password) {
            return reply(401, mapOf("message" to "These credentials do not match our records."))
        }
        val token = UUID.randomUUID().toString().also { tokens += it }
        return reply(200, mapOf("token" to token, "user" to mapOf("name" to name, "email" to this.email)))
    }

    private fun dashboard(): MockResponse {
        val today = orders.filter { it.placedOn == LocalDate.now() }
        return reply(200, mapOf(
            "today_orders" to today.size,
            "today_revenue" to today.filter { it.status != "cancelled" }.sumOf { it.total },
            "currency_symbol" to CURRENCY,
            "status_counts" to NEXT.keys.associateWith { status -> orders.count { it.status == status } },
        ))
    }

    private fun detail(order: Order) =
        reply(200, gson.toJsonTree(order).asJsonObject.apply { add("next_statuses", gson.toJsonTree(NEXT[order.status])) })

    private fun page(rows: List<Any>, page: String): MockResponse {
        val number = page.toIntOrNull() ?: 1
        val lastPage = maxOf(1, (rows.size + PER_PAGE - 1) / PER_PAGE)
        return reply(200, mapOf("data" to rows.drop((number - 1) * PER_PAGE).take(PER_PAGE), "current_page" to number, "last_page" to lastPage))
    }

    private fun notFound() = reply(404, mapOf("message" to "Not found."))

    private fun reply(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    companion object {
        const val CURRENCY = "$"
        const val PER_PAGE = 5

        /** The statuses that may follow each order status. */
        val NEXT = mapOf(
            "pending" to listOf("accepted", "cancelled"),
            "accepted" to listOf("preparing", "cancelled"),
            "preparing" to listOf("ready"),
            "ready" to listOf("delivered"),
            "delivered" to emptyList(),
            "cancelled" to emptyList(),
        )
    }
}
