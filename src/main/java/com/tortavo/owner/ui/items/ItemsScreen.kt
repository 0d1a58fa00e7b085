/*
 * Lists menu items with an availability switch. ItemsViewModel pages the items through
 * ListViewModel, and ItemsScreen draws them in PagedList. A switch change asks the server, and the
 * item the server returns is swapped into the list.
 */
package com.tortavo.owner.ui.items

import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.tortavo.owner.data.model.ItemSummary
import com.tortavo.owner.data.repo.TortavoRepository
import com.tortavo.owner.ui.common.ListViewModel
import com.tortavo.owner.ui.common.PagedList
import com.tortavo.owner.ui.common.money

class ItemsViewModel(private val repository: TortavoRepository) : ListViewModel<ItemSummary>() {
    override suspend fun fetch(search: String?, page: Int) = repository.items(search, page)

    /** The row shows the item as the server returns it. */
    fun setAvailable(item: ItemSummary, available: Boolean) =
        call({ repository.updateItemAvailability(item.id, available) }) { updated ->
            val index = rows.indexOfFirst { it.id == updated.id }
            // Looks the row up by id because the list may have been reloaded since the tap; if the
            // item is no longer there, the reply is dropped.
            if (index >= 0) rows[index] = updated
        }
}

@Composable
fun ItemsScreen(viewModel: ItemsViewModel) {
    // Each switch keeps its old value until the server's reply updates the row.
    PagedList(viewModel, empty = "No items found") { item ->
        ListItem(
            headlineContent = { Text(item.name) },
            supportingContent = { Text(money(item.currencySymbol, item.price)) },
            trailingContent = {
                Switch(checked = item.isAvailable == 1, onCheckedChange = { viewModel.setAvailable(item, it) })
            },
        )
    }
}
