/*
 * Builds the Compose filter sheets of the picking screen: a filter that searches a fixed option
 * list, a zone filter grouped by warehouse, and a customer filter that loads pages of customers
 * from the server. None of these composables stores a selection. Each one takes the selected ids
 * from its caller and reports changes through onToggle and onClear, so the caller keeps the
 * PickingFilters sets. Search text is remembered inside each filter. All filters draw with the
 * shared heading, search field and height-capped list helpers. The customer filter has two parts:
 * a stateful part that runs the request effect, and a content part that only draws the values it
 * is given.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import arrow.core.Either
import kotlinx.coroutines.delay
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemCustomer
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage

/**
 * Holds one set of chosen ids per filter kind. An empty set means nothing is chosen for that kind,
 * and because this is a data class, two instances are equal when all four sets are equal.
 */
data class PickingFilters(
    val selectedZoneIds: Set<String> = emptySet(),
    val selectedCustomerIds: Set<String> = emptySet(),
    val selectedSalesOrderTypeIds: Set<String> = emptySet(),
    val selectedCampaignIds: Set<String> = emptySet()
)

@Composable
fun PickingCatalogFilter(
    title: String,
    options: List<PickingFilterOption>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
    help: String? = null,
) {
    /**
     * The search text is local to this composition and is not part of the selection, so clearing
     * the selection leaves the search box as it is.
     */
    var search by remember { mutableStateOf("") }
    FilterHeading(title, selectedIds.isNotEmpty(), onClear)
    if (help != null) {
        Text(
            help,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    FilterSearch(search) { search = it }
    /**
     * An empty or blank search matches every option, because contains("") is true. Otherwise the
     * match is case-insensitive on the trimmed text, so " pal " matches the label "Pallet".
     */
    val filtered =
        options.filter { it.label.contains(search.trim(), ignoreCase = true) }
    FilterOptions(filtered, selectedIds, onToggle)
}

@Composable
fun PickingWarehouseZoneFilter(
    options: List<WarehouseZoneFilterOption>,
    selectedIds: Set<String>,
    selectedWarehouseId: String?,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
) {
    var search by remember { mutableStateOf("") }
    FilterHeading(stringResource(R.string.filter_zone_title), selectedIds.isNotEmpty(), onClear)
    Text(
        stringResource(R.string.filter_zone_help),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    FilterSearch(search) { search = it }
    // The match runs against the warehouse name and zone name joined by a space, so a search for
    // "North A" finds zone "A" of warehouse "North".
    val filtered =
        options.filter { option ->
            "${option.warehouseName} ${option.zoneName}"
                .contains(search.trim(), ignoreCase = true)
        }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        if (filtered.isEmpty()) item { NoZonesLabel() }
        // Groups are ordered by warehouse id, not by name, and each group gets a header row keyed
        // "warehouse:<id>". Zone rows are keyed by zoneId, and LazyColumn keys must be unique
        // across the whole list, so zone ids must not repeat between warehouses.
        filtered
            .groupBy { it.warehouseId to it.warehouseName }
            .toList()
            .sortedBy { (key, _) -> key.first }
            .forEach { (warehouse, zones) ->
                item(key = "warehouse:${warehouse.first}") {
                    Text(
                        warehouse.second,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // Zones inside one warehouse are sorted by name, independently of the warehouse
                // order.
                val sorted = zones.sortedBy { it.zoneName }
                items(sorted, key = { it.zoneId }) { zone ->
                    ZoneOptionItem(zone, selectedIds, selectedWarehouseId, onToggle)
                }
            }
    }
}

@Composable
fun PickingCustomerFilter(
    auth: SBAuthMachinery,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // The page number is turned into a row offset when it is sent. Page 2 asks for rows starting
    // at 100.
    var page by remember { mutableStateOf(0) }
    var rows by remember { mutableStateOf(emptyList<PickingListAndPickingBatchQueryResponseItemCustomer>()) }
    var total by remember { mutableStateOf(0L) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter exists only to restart the effect. Incrementing it repeats the request with an
    // unchanged query and page.
    var reload by remember { mutableStateOf(0) }

    // A change to query, page or reload cancels the running effect, including its pending delay,
    // and starts a new one. Only the latest request therefore writes rows, total, error and
    // loading.
    LaunchedEffect(query, page, reload) {
        loading = true
        error = null
        // Short pause so rapid query changes restart the effect before hitting the server.
        delay(250)
        // Pages hold 50 customers each.
        when (val loaded = sbServerRestPickingCustomers(auth, query, page * 50)) {
            is Either.Right -> {
                val next = loaded.value
                // Page 0 replaces the list. Later pages are appended and de-duplicated by id, so a
                // customer that moved between pages while paging is shown once.
                rows = if (page == 0) next.rows else (rows + next.rows).distinctBy { it.id }
                total = next.totalNumRows
            }
            is Either.Left -> error = loaded.value.toUserMessage(auth.ctx)
        }
        // After an error the earlier rows are kept. Only the message and the retry button are
        // added.
        loading = false
    }

    // Each callback sets loading before the effect runs. This makes the next composition show the
    // spinner instead of the load-more or retry button.
    PickingCustomerFilterContent(
        query = query,
        rows = rows,
        total = total,
        loading = loading,
        error = error,
        selectedIds = selectedIds,
        onQueryChange = {
            query = it
            page = 0
            rows = emptyList()
            loading = true
            error = null
        },
        onToggle = onToggle,
        onClear = onClear,
        onRetry = {
            loading = true
            error = null
            reload++
        },
        onLoadMore = {
            loading = true
            page++
        },
    )
}

/**
 * Draws only from its arguments and holds no state, so the same inputs always give the same
 * screen.
 */
@Composable
fun PickingCustomerFilterContent(
    query: String,
    rows: List<PickingListAndPickingBatchQueryResponseItemCustomer>,
    total: Long,
    loading: Boolean,
    error: String?,
    selectedIds: Set<String>,
    onQueryChange: (String) -> Unit,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
) {
    FilterHeading(stringResource(R.string.filter_customer_title), selectedIds.isNotEmpty(), onClear)
    FilterSearch(query, onQueryChange)
    if (error != null) {
        Text(error, color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onRetry) { RetryLabel() }
    }
    // During the first load, while rows are empty, only the spinner shows. When a load ends with
    // no rows and no error, the list appears and shows its empty-options label.
    if (rows.isNotEmpty() || (!loading && error == null)) {
        FilterOptions(
            rows.map { PickingFilterOption(it.id, customerLabel(it.name, it.number)) },
            selectedIds,
            onToggle,
        )
    }
    if (loading) {
        CircularProgressIndicator(Modifier.padding(12.dp))
    } else if (error == null && rows.size < total) {
        TextButton(onClick = onLoadMore) { LoadMoreLabel() }
    }
}

/**
 * A present number is added in parentheses, so ("Depot", "17") gives "Depot (17)" and ("Depot",
 * null) gives "Depot".
 */
fun customerLabel(name: String, number: String?) = number?.let { "$name ($it)" } ?: name

@Composable
private fun FilterHeading(title: String, canClear: Boolean, onClear: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        // The Clear button is disabled while nothing is selected.
        TextButton(onClick = onClear, enabled = canClear) { ClearLabel() }
    }
}

@Composable
private fun FilterSearch(query: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        label = { SearchLabel() },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    )
}

/**
 * The list height is capped at 320 dp, and shorter lists take only the height they need. The
 * option ids are the row keys, so duplicate ids in options are not allowed.
 */
@Composable
private fun FilterOptions(
    options: List<PickingFilterOption>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
) {
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        if (options.isEmpty()) item { NoOptionsLabel() }
        items(options, key = { it.id }) { option ->
            FilterOptionItem(option, selectedIds, onToggle)
        }
    }
}

// The labels of the filter sheets, drawn by the slots that ComposableSingletonsPickingFilters
// holds, and their option rows.
@Composable
private fun LazyItemScope.NoZonesLabel() = ComposableSingletonsPickingFilters.lambda1245408452(this)

@Composable
private fun LazyItemScope.NoOptionsLabel() = ComposableSingletonsPickingFilters.lambda1332819303(this)

@Composable
private fun RowScope.RetryLabel() = ComposableSingletonsPickingFilters.lambdaNeg1267883492(this)

@Composable
private fun RowScope.LoadMoreLabel() = ComposableSingletonsPickingFilters.lambda1408983087(this)

@Composable
private fun RowScope.ClearLabel() = ComposableSingletonsPickingFilters.lambdaNeg979132255(this)

@Composable
private fun SearchLabel() = ComposableSingletonsPickingFilters.lambdaNeg246587245()

/**
 * The single option is wrapped in a one-element list, and row 0 of the shared item content is
 * drawn for it.
 */
@Composable
private fun LazyItemScope.FilterOptionItem(
    option: PickingFilterOption,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
) = FilterOptionsItemContent(listOf(option), selectedIds, onToggle).invoke(this, 0)

// A zone of another warehouse than the selected one can only be cleared, not selected.
@Composable
private fun LazyItemScope.ZoneOptionItem(
    option: WarehouseZoneFilterOption,
    selectedIds: Set<String>,
    selectedWarehouseId: String?,
    onToggle: (String) -> Unit,
) {
    val isSelected = option.zoneId in selectedIds
    // A zone that is already selected stays selectable, even when it belongs to another warehouse.
    // Example: with warehouse "W1" selected, an unselected zone of "W2" is not selectable and is
    // drawn at 60% opacity.
    val isSelectable = selectedWarehouseId == null || selectedWarehouseId == option.warehouseId || isSelected
    // Clicking the row and changing the checkbox use the same toggle action, so both paths follow
    // the same selectable check.
    val toggle = PickingWarehouseZoneToggleAction(isSelectable, onToggle, option)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = toggle).alpha(if (isSelectable) 1f else 0.6f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = isSelected, onCheckedChange = PickingWarehouseZoneCheckedChange(toggle))
        Text(option.zoneName, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyLarge)
    }
}
