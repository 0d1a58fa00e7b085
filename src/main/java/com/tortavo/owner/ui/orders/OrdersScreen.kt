/*
 * Order list and order detail. OrdersViewModel pages orders through ListViewModel with a status
 * filter that the chip row changes, and OrdersScreen shows a row per order and reports the tapped
 * id. OrderDetailViewModel loads one order when it is created and posts status changes, replacing
 * the order with the server's reply so the offered next statuses follow. OrderDetailScreen draws
 * that order, and statusLabel is shared with the dashboard.
 */
package com.tortavo.owner.ui.orders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tortavo.owner.data.model.OrderDetail
import com.tortavo.owner.data.model.OrderSummary
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.ui.common.ErrorText
import com.tortavo.owner.ui.common.ListViewModel
import com.tortavo.owner.ui.common.PagedList
import com.tortavo.owner.ui.common.ScreenViewModel
import com.tortavo.owner.ui.common.money

/** The order statuses that the list filters by; "" stands for all of them. */
val orderStatuses = listOf("", "pending", "accepted", "preparing", "ready", "delivered", "cancelled")

/** How a status reads on screen; "" reads as All. */
fun statusLabel(status: String) = status.ifEmpty { "all" }.replaceFirstChar { it.uppercase() }

/**
 * A null status or the literal {status} becomes "", which lists every order; a value such as ready
 * stays ready.
 */
class OrdersViewModel(private val repository: TortavoRepository, status: String?) : ListViewModel<OrderSummary>() {
    // The Orders tab opens the route pattern itself, whose placeholder Navigation hands on as the
    // value of a string argument: that means no filter.
    var status by mutableStateOf(status?.takeIf { it != "{status}" }.orEmpty())

    /**
     * Reads the current filter at fetch time, so a chip change followed by load() uses the new
     * status.
     */
    override suspend fun fetch(search: String?, page: Int) = repository.orders(status, search, page)
}

@Composable
fun OrdersScreen(viewModel: OrdersViewModel, onOpen: (Int) -> Unit) {
    PagedList(viewModel, empty = "No orders found", header = {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Each chip sets the filter and reloads from page 1; the rows change only when the
            // reply arrives.
            orderStatuses.forEach { status ->
                FilterChip(
                    selected = viewModel.status == status,
                    onClick = { viewModel.status = status; viewModel.load() },
                    label = { Text(statusLabel(status)) },
                )
            }
        }
    }) { order ->
        ListItem(
            headlineContent = { Text("Order #${order.orderNumber ?: order.id} — ${order.customerName}") },
            supportingContent = { Text("${money(order.currencySymbol, order.total)} · ${statusLabel(order.status)}") },
            modifier = Modifier.clickable { onOpen(order.id) },
        )
    }
}

class OrderDetailViewModel(private val repository: TortavoRepository, id: Int) : ScreenViewModel() {
    var order by mutableStateOf<OrderDetail?>(null)

    init {
        // The order is fetched once, when the view model is made; until it arrives, the screen
        // shows nothing but a possible error.
        call({ repository.orderDetails(id) }) { order = it }
    }

    /**
     * Does nothing and returns null before the order has loaded. The reply replaces the whole
     * order, including nextStatuses, so the buttons change with it.
     */
    fun updateStatus(status: String) = order?.let { call({ repository.updateOrderStatus(it.id, status) }) { order = it } }
}

@Composable
fun OrderDetailScreen(viewModel: OrderDetailViewModel) {
    Column(Modifier.padding(16.dp)) {
        ErrorText(viewModel.error)
        // Stops filling the column while the order is null, leaving only the error text.
        val order = viewModel.order ?: return@Column
        Text("Order #${order.orderNumber ?: order.id}")
        Text("Status: ${statusLabel(order.status)}")
        Text("Customer: ${order.customerName}")
        // A line's amount is unit price times quantity, e.g. 3 × 2.50 gives 7.50; the order's own
        // total is shown as the server sent it.
        order.lines.forEach { Text("${it.quantity} × ${it.name}  ${money(order.currencySymbol, it.price * it.quantity)}") }
        Text("Total: ${money(order.currencySymbol, order.total)}")
        // One button per status the server allows next, and none when that list is empty.
        order.nextStatuses.forEach { status ->
            Button(onClick = { viewModel.updateStatus(status) }) { Text("Mark ${statusLabel(status)}") }
        }
    }
}
