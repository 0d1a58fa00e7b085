/*
 * Shared UI pieces and view model bases. ScreenViewModel runs each repository call in its own
 * coroutine and turns a UiResult into either a success callback or an error message. ListViewModel
 * builds on it to keep a search term and a list that grows page by page from the server. PagedList
 * renders such a view model with a search field, its rows and a load-more footer, and the other
 * composables and money are small display helpers.
 */
package com.tortavo.owner.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortavo.owner.data.NewOrderAlert
import com.tortavo.owner.data.model.Page
import com.tortavo.owner.util.UiResult
import kotlinx.coroutines.launch

@Composable
fun FullScreenLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun NewOrderAlertDialog(alert: NewOrderAlert, onOpen: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog and pressing Dismiss both call onDismiss; only Open calls onOpen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(alert.title) },
        text = { Text(alert.body) },
        confirmButton = { TextButton(onClick = onOpen) { Text("Open") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Dismiss") } },
    )
}

@Composable
fun ErrorText(message: String?) {
    // Takes no space when there is no message, so screens can always place it.
    if (message != null) Text(message, color = MaterialTheme.colorScheme.error)
}

/**
 * Formats two decimals after the symbol in the default locale: money("$", 3.5) gives $3.50, and a
 * null symbol gives 3.50.
 */
fun money(symbol: String?, amount: Double) = "%s%.2f".format(symbol.orEmpty(), amount)

/** A screen's view model: runs repository calls and keeps the last error's message. */
open class ScreenViewModel : ViewModel() {
    // Compose state, so screens that show it recompose when a call fails or a later one succeeds.
    var error by mutableStateOf<String?>(null)

    // Each call starts its own coroutine in viewModelScope, so calls run side by side and are
    // cancelled with the view model. Whichever call finishes last decides error, and any success
    // clears a message left by another call.
    protected fun <T> call(block: suspend () -> UiResult<T>, onSuccess: (T) -> Unit) {
        viewModelScope.launch {
            when (val result = block()) {
                is UiResult.Success -> {
                    error = null
                    // onSuccess runs in the same coroutine on viewModelScope's main dispatcher, so
                    // it may write Compose state directly.
                    onSuccess(result.data)
                }
                is UiResult.Error -> error = result.message
            }
        }
    }
}

/** A searchable list that the server pages; [load] starts again at page 1 or adds the next page. */
abstract class ListViewModel<T> : ScreenViewModel() {
    val rows = mutableStateListOf<T>()
    var search by mutableStateOf("")
    var hasMore by mutableStateOf(false)
    /**
     * The last page that loaded successfully; 0 before the first load.
     */
    private var page = 0

    protected abstract suspend fun fetch(search: String?, page: Int): UiResult<Page<T>>

    fun load(next: Boolean = false) {
        // A failed request leaves page unchanged, so pressing Load more again asks for the same
        // page.
        val wanted = if (next) page + 1 else 1
        // A blank search sends null, which means no filter. Rows are cleared only once the new
        // first page has arrived, so a failed refresh keeps the old list.
        call({ fetch(search.ifBlank { null }, wanted) }) { result ->
            if (!next) rows.clear()
            rows += result.data
            page = wanted
            // Page 2 of lastPage 3 sets hasMore to true; page 3 of 3, or an empty result with
            // lastPage 0, sets it to false.
            hasMore = wanted < result.lastPage
        }
    }
}

/** The list of a [ListViewModel] under a search field, with more pages on demand. */
@Composable
fun <T> PagedList(viewModel: ListViewModel<T>, empty: String, header: @Composable () -> Unit = {}, row: @Composable (T) -> Unit) {
    // Loads page 1 whenever the list enters composition with this view model, including when the
    // user returns to the screen.
    LaunchedEffect(viewModel) { viewModel.load() }
    Column {
        header()
        // Typing only edits the search term; nothing is fetched until the search icon is pressed.
        OutlinedTextField(
            value = viewModel.search,
            onValueChange = { viewModel.search = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search") },
            singleLine = true,
            trailingIcon = { IconButton(onClick = { viewModel.load() }) { Icon(Icons.Filled.Search, "Search") } },
        )
        ErrorText(viewModel.error)
        LazyColumn {
            items(viewModel.rows) { row(it) }
            // This footer item comes after all rows. It shows Load more while pages remain, and
            // the empty text only when nothing was found.
            item {
                if (viewModel.hasMore) {
                    TextButton(onClick = { viewModel.load(next = true) }) { Text("Load more") }
                } else if (viewModel.rows.isEmpty()) {
                    Text(empty)
                }
            }
        }
    }
}
