/*
 * Renders PickingCustomerFilterContent in seven Compose previews. Each preview passes a different
 * mix of query, rows, total, loading flag, error and selection to one shared wrapper. The wrapper
 * keeps the query and the selection in remembered state, so typing, toggling and clearing work in
 * interactive preview, while load-more and retry do nothing.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemCustomer
import no.evvilin.warehouse.ui.theme.EvviLinTheme

/**
 * The third entry passes only two arguments and has a name long enough to wrap.
 */
private val previewCustomers = listOf(
    PickingListAndPickingBatchQueryResponseItemCustomer("1", "B2B-kunde 9000", "1000"),
    PickingListAndPickingBatchQueryResponseItemCustomer("2", "Fjellvik Trading", "400"),
    PickingListAndPickingBatchQueryResponseItemCustomer("3", "Customer with a long name that wraps onto another line")
)

@Preview(name = "Loading", showBackground = true)
@Composable
private fun CustomerFilterLoadingPreview() {
    // Overrides the default selection of "1" with an empty set, so nothing starts selected.
    CustomerFilterPreview(rows = emptyList(), loading = true, selectedIds = emptySet())
}

@Preview(name = "Searching", showBackground = true)
@Composable
private fun CustomerFilterSearchingPreview() {
    // Shows a query that is already typed while results are still loading and the list is empty.
    CustomerFilterPreview(query = "1000", rows = emptyList(), loading = true)
}

@Preview(name = "Loaded", showBackground = true)
@Composable
private fun CustomerFilterLoadedPreview() {
    // All defaults: three sample rows, total 3, and the customer with id "1" selected.
    CustomerFilterPreview()
}

@Preview(name = "Empty", showBackground = true)
@Composable
private fun CustomerFilterEmptyPreview() {
    CustomerFilterPreview(query = "Missing customer", rows = emptyList())
}

@Preview(name = "Error", showBackground = true)
@Composable
private fun CustomerFilterErrorPreview() {
    CustomerFilterPreview(rows = emptyList(), error = "Unable to load customers. Please try again.")
}

@Preview(name = "More Available", showBackground = true)
@Composable
private fun CustomerFilterMorePreview() {
    // A total of 100 against three rows.
    CustomerFilterPreview(total = 100)
}

@Preview(name = "Loading More", showBackground = true)
@Composable
private fun CustomerFilterLoadingMorePreview() {
    CustomerFilterPreview(total = 100, loading = true)
}

/**
 * total defaults to the size of rows. For example, the Empty and Error previews pass no rows, so
 * their total is 0.
 */
@Composable
private fun CustomerFilterPreview(
    query: String = "",
    rows: List<PickingListAndPickingBatchQueryResponseItemCustomer> = previewCustomers,
    total: Long = rows.size.toLong(),
    loading: Boolean = false,
    error: String? = null,
    selectedIds: Set<String> = setOf("1")
) {
    // remember keeps only the first value, so a new query argument is ignored while this
    // composition lives.
    var queryState by remember { mutableStateOf(query) }
    var selectedState by remember { mutableStateOf(selectedIds) }
    EvviLinTheme {
        Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
            Column(modifier = Modifier.padding(16.dp)) {
                // onLoadMore and onRetry are no-ops, so the loading and error states never change
                // here.
                PickingCustomerFilterContent(
                    query = queryState,
                    rows = rows,
                    total = total,
                    loading = loading,
                    error = error,
                    selectedIds = selectedState,
                    onQueryChange = { queryState = it },
                    onToggle = { selectedState = selectedState.toggle(it) },
                    onClear = { selectedState = emptySet() },
                    onLoadMore = {},
                    onRetry = {}
                )
            }
        }
    }
}
