/*
 * The restaurant's dashboard. DashboardViewModel fetches the day's figures and the open/closed
 * state in parallel when it is created, and DashboardScreen shows both. The open switch sends the
 * new state along with the message typed in a local field, and the server's reply replaces the
 * stored state, so the switch follows the server. Status rows pass their raw status key to the
 * caller for navigation.
 */
package com.tortavo.owner.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tortavo.owner.data.model.DashboardResponse
import com.tortavo.owner.data.model.RestaurantStatusResponse
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.ui.common.ErrorText
import com.tortavo.owner.ui.common.ScreenViewModel
import com.tortavo.owner.ui.common.money
import com.tortavo.owner.ui.orders.statusLabel

class DashboardViewModel(private val repository: TortavoRepository) : ScreenViewModel() {
    var dashboard by mutableStateOf<DashboardResponse?>(null)
    var restaurant by mutableStateOf<RestaurantStatusResponse?>(null)

    /**
     * Two independent calls, so each part of the screen appears as soon as its own reply arrives.
     */
    init {
        call({ repository.dashboard() }) { dashboard = it }
        call({ repository.restaurantStatus() }) { restaurant = it }
    }

    /**
     * restaurant is set from the server's reply, not from the requested value, so a failed update
     * leaves the switch where it was.
     */
    fun setOnline(online: Boolean, closedMessage: String?) =
        call({ repository.updateRestaurantStatus(online, closedMessage) }) { restaurant = it }
}

/** The day's figures; a status figure opens its orders through [onStatus]. */
@Composable
fun DashboardScreen(viewModel: DashboardViewModel, onStatus: (String) -> Unit) {
    // Kept in the composition rather than the view model, so it resets when the screen leaves
    // composition.
    var closedMessage by remember { mutableStateOf("") }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        ErrorText(viewModel.error)
        // Any nonzero restaurantClosed, such as 1 or 2, reads as closed.
        viewModel.restaurant?.let { status ->
            val online = status.restaurantClosed == 0
            // The server's message is shown only while the restaurant is closed. Turning the
            // switch in either direction sends the typed message, or null if it is blank.
            ListItem(
                headlineContent = { Text(if (online) "Restaurant open" else "Restaurant closed") },
                supportingContent = status.closedMessage?.takeIf { !online }?.let { { Text(it) } },
                trailingContent = {
                    Switch(checked = online, onCheckedChange = { viewModel.setOnline(it, closedMessage.ifBlank { null }) })
                },
            )
            // The message field appears only while the restaurant is open, so the message is typed
            // before closing.
            if (online) {
                OutlinedTextField(closedMessage, { closedMessage = it }, label = { Text("Closed message") })
            }
        }
        viewModel.dashboard?.let { figures ->
            ListItem(headlineContent = { Text("Today's orders: ${figures.todayOrders}") })
            ListItem(headlineContent = { Text("Today's revenue: ${money(figures.currencySymbol, figures.todayRevenue)}") })
            // Adds one clickable row per status key, in the map's iteration order; the raw key,
            // not its label, goes to onStatus.
            figures.statusCounts.forEach { (status, count) ->
                ListItem(
                    headlineContent = { Text("${statusLabel(status)}: $count") },
                    modifier = Modifier.clickable { onStatus(status) },
                )
            }
        }
    }
}
