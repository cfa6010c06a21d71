/*
 * Shows a list of inventory count tasks, with a row of filter buttons, a refresh action in the top
 * bar and a bottom sheet for picking filter values. All state lives in one remembered
 * InventoryCountTaskListScreenState: the reload lambda fills its rows through RefreshCountTasks,
 * and filter clicks and sheet toggles write copies of it back. Each recomposition derives the
 * assignee options from every loaded row, and the visible rows come from visibleCountTasks, which
 * checks the warehouse session and the active filters. CountTaskListView takes the already
 * filtered rows and only lays them out, reporting clicks back to the screen through callbacks.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.launch

import no.evvilin.warehouse.LocalWarehouseSession
import no.evvilin.warehouse.R
import no.evvilin.warehouse.RegisterTopBarActions
import no.evvilin.warehouse.WarehouseSession
import no.evvilin.warehouse.components.FilterButton
import no.evvilin.warehouse.components.FilterSheet
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.screens.counting.ComposableSingletonsInventoryCountTaskListScreen.`lambda$-1380057317` as CountTaskListViewPreviewErrorContent
import no.evvilin.warehouse.screens.counting.ComposableSingletonsInventoryCountTaskListScreen.`lambda$-1527855828` as ResetFilterLabel
import no.evvilin.warehouse.screens.counting.ComposableSingletonsInventoryCountTaskListScreen.`lambda$-945548771` as WarehouseFilterContent
import no.evvilin.warehouse.screens.counting.ComposableSingletonsInventoryCountTaskListScreen.`lambda$-957922434` as CountTaskListItemPreviewNormalContent
import no.evvilin.warehouse.screens.counting.ComposableSingletonsInventoryCountTaskListScreen.`lambda$1440581815` as CountTaskListViewPreviewContent
import no.evvilin.warehouse.ui.theme.EvviLinTheme

/**
 * Only used to decide whether the status filter counts as changed; any other selection, including
 * the empty set, marks the status button active and enables reset.
 */
internal val DEFAULT_STATUSES = setOf("ONGOING")
/**
 * Each status serves as both id and label in the status sheet.
 */
internal val STATUS_OPTIONS = listOf("PLANNED", "ONGOING", "CONFIRMED", "APPROVED")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryCountTaskListScreen(
    sbAuthMachinery: SBAuthMachinery,
    onOpenTask: (String, String, String, WarehouseType) -> Unit
) {
    // Read on every recomposition, so a change of ready state, warehouse list or selected
    // warehouse re-filters the list without a reload.
    val warehouseSession = LocalWarehouseSession.current
    val uiState = remember { mutableStateOf(InventoryCountTaskListScreenState()) }

    val coroutineScope = rememberCoroutineScope()
    // Keyed on the scope and auth object so the same lambda survives recompositions; each call
    // launches a new coroutine, and overlapping refreshes are kept off only by the button being
    // disabled while isLoading is set.
    val reload: () -> Unit = remember(coroutineScope, sbAuthMachinery) {
        {
            coroutineScope.launch {
                RefreshCountTasks(uiState, sbAuthMachinery).run()
            }
        }
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    val filterSheetState = rememberModalBottomSheetState()

    RegisterTopBarActions {
        // Disabled during loading so a second tap cannot start another refresh while one is
        // running; the spinner takes the icon's place.
        IconButton(onClick = { reload() }, enabled = !uiState.value.isLoading) {
            if (uiState.value.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.action_refresh_count_tasks))
            }
        }
    }

    // Assignee options come from all loaded rows, not the filtered ones, so picking one assignee
    // does not hide the others from the sheet. For example, rows with (u2, Bo), (u1, Ann) and (u2,
    // Bo) give [(u1, Ann), (u2, Bo)]: distinctBy keeps the first pair for each id, then sortBy
    // orders by name.
    val allRows = uiState.value.rows
    // Build assignee options from the unique users found in tasks
    val assigneeOptions = allRows
        .filter { it.assignedUserId.isNotBlank() }
        .map { it.assignedUserId to it.assignedUserName }
        .distinctBy { it.first }
        .sortedBy { it.second }

    // Apply all filters client-side
    val filteredRows = visibleCountTasks(allRows, warehouseSession, uiState.value.activeFilters)

    // One snapshot of the state feeds the list view's inputs.
    val uiStateValue = uiState.value

    CountTaskListView(
        activeFilters = uiStateValue.activeFilters,
        errorMessage = uiStateValue.errorMessage,
        rows = filteredRows,
        onFilterClicked = { filterType ->
            uiState.value = uiState.value.copy(
                activeFilterSheet = filterType
            )
        },
        onOpenTask = { row ->
            onOpenTask(row.id, row.warehouseId, row.warehouseName, row.warehouseType)
        },
        warehouseFilter = { WarehouseFilterContent() },
        onResetFilters = {
            uiState.value = uiState.value.copy(activeFilters = CountTaskFilterState())
        }
    )

    // The sheet exists only while a filter type is set; dismissing clears it, which removes the
    // sheet from composition.
    val activeFilterSheet = uiState.value.activeFilterSheet
    if (activeFilterSheet != null) {
        // Each spec pairs a getter and a copy-updater for one field of CountTaskFilterState, so
        // the toggle and clear-all code below works the same for status and assignee.
        val sheetConfig = when (activeFilterSheet) {
            CountTaskFilterType.STATUS -> FilterSheetSpec(
                title = stringResource(R.string.inventory_counting_filter_status),
                options = STATUS_OPTIONS.map { it to it },
                selected = { it.selectedStatuses },
                update = { filters, ids -> filters.copy(selectedStatuses = ids) }
            )
            CountTaskFilterType.ASSIGNEE -> FilterSheetSpec(
                title = stringResource(R.string.inventory_counting_filter_assignee),
                options = assigneeOptions,
                selected = { it.selectedAssigneeIds },
                update = { filters, ids -> filters.copy(selectedAssigneeIds = ids) }
            )
        }

        ModalBottomSheet(
            onDismissRequest = {
                uiState.value = uiState.value.copy(activeFilterSheet = null)
            },
            sheetState = filterSheetState,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Reads uiState at call time rather than capturing the filters, so rapid taps
                // build on the newest selection. Toggling PLANNED on {ONGOING} gives {ONGOING,
                // PLANNED}; toggling ONGOING on {ONGOING} gives the empty set, which
                // visibleCountTasks treats as no status filter.
                val onToggle = remember(sheetConfig) {
                    { id: String ->
                        val current = uiState.value.activeFilters
                        val currentIds = sheetConfig.selected(current)
                        val updatedIds = if (id in currentIds) currentIds - id else currentIds + id
                        uiState.value = uiState.value.copy(
                            activeFilters = sheetConfig.update(current, updatedIds)
                        )
                    }
                }
                // Empties only the field this sheet edits; the other filter is kept. For status,
                // an empty set shows every status and differs from DEFAULT_STATUSES, so the status
                // button stays active.
                val onClearAll = remember(sheetConfig) {
                    {
                        val current = uiState.value.activeFilters
                        uiState.value = uiState.value.copy(
                            activeFilters = sheetConfig.update(current, emptySet())
                        )
                    }
                }
                FilterSheet(
                    title = sheetConfig.title,
                    options = sheetConfig.options,
                    selectedIds = sheetConfig.selected(uiState.value.activeFilters),
                    onToggle = onToggle,
                    onClearAll = onClearAll,
                )
            }
        }
    }
}

/** The task list's client-side filters: session warehouses, the selected warehouse, status and assignee. */
internal fun visibleCountTasks(
    rows: List<InventoryCountTaskQueryResponseItem>,
    warehouseSession: WarehouseSession,
    filters: CountTaskFilterState,
): List<InventoryCountTaskQueryResponseItem> = rows.filter { row ->
    if (!warehouseSession.ready || warehouseSession.warehouses.isEmpty()) return@filter false
    // A row must belong to one of the session's warehouses; until the session is ready or while it
    // lists none, every row is hidden.
    if (warehouseSession.warehouses.none { it.id == row.warehouseId }) return@filter false

    // A null selected warehouse means all of the session's warehouses are shown.
    if (warehouseSession.selectedWarehouseId != null && row.warehouseId != warehouseSession.selectedWarehouseId) return@filter false

    // An empty selection disables that filter rather than matching nothing.
    if (filters.selectedStatuses.isNotEmpty() && row.status !in filters.selectedStatuses) return@filter false
    if (filters.selectedAssigneeIds.isNotEmpty() && row.assignedUserId !in filters.selectedAssigneeIds) return@filter false

    true
}

@Composable
internal fun CountTaskListView(
    activeFilters: CountTaskFilterState,
    errorMessage: String?,
    rows: List<InventoryCountTaskQueryResponseItem>,
    onFilterClicked: (CountTaskFilterType) -> Unit,
    onOpenTask: (InventoryCountTaskQueryResponseItem) -> Unit,
    warehouseFilter: (@Composable () -> Unit)? = null,
    onResetFilters: () -> Unit = {}
) {
    // The outer column fills the screen so the list below can take all height left over by the
    // filters and the error text through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
        ) {
            CountTaskFilters(activeFilters, onFilterClicked, warehouseFilter, onResetFilters)
        }

        // The error text sits above the list, so rows still loaded are shown beneath it.
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(ListBackgroundGray),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Task ids are the item keys, so rows keep their identity when filters change the
            // list; Compose requires these keys to be unique within the list.
            items(rows, key = { it.id }) { row ->
                CountTaskListItem(row) { onOpenTask(row) }
            }
        }
    }
}

@Composable
private fun CountTaskFilters(
    activeFilters: CountTaskFilterState,
    onFilterClicked: (CountTaskFilterType) -> Unit,
    warehouseFilter: (@Composable () -> Unit)? = null,
    onResetFilters: () -> Unit = {}
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The item stays in the row even when no warehouse filter is passed; it then draws
        // nothing.
        item {
            warehouseFilter?.invoke()
        }
        item {
            FilterButton(
                text = stringResource(R.string.inventory_counting_filter_assignee),
                onClick = { onFilterClicked(CountTaskFilterType.ASSIGNEE) },
                active = activeFilters.selectedAssigneeIds.isNotEmpty(),
            )
        }
        item {
            FilterButton(
                text = stringResource(R.string.inventory_counting_filter_status),
                onClick = { onFilterClicked(CountTaskFilterType.STATUS) },
                active = activeFilters.selectedStatuses != DEFAULT_STATUSES,
            )
        }
        item {
            // Same conditions as the two buttons' active flags, so reset is enabled exactly when
            // one of them is highlighted.
            val hasFilters = activeFilters.selectedAssigneeIds.isNotEmpty() ||
                activeFilters.selectedStatuses != DEFAULT_STATUSES
            TextButton(
                onClick = onResetFilters,
                modifier = Modifier.height(32.dp),
                enabled = hasFilters,
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                // Resetting goes through onResetFilters; in the screen above that restores the
                // default CountTaskFilterState.
                ResetFilterLabel()
            }
        }
    }
}

@Composable
internal fun CountTaskListItem(
    row: InventoryCountTaskQueryResponseItem,
    onClick: () -> Unit
) {
    // The whole card is the click target, and the callback is bound to this row by the caller.
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.outlinedCardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The task label and number are joined with a space; the status pill is pushed to
                // the right end by SpaceBetween.
                Text(
                    text = stringResource(R.string.inventory_counting_label_task) + " " + row.taskNumber,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )

                CountTaskStatusPill(status = row.status)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Takes all width the fixed 150 dp stats column leaves free.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = row.warehouseName,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = stringResource(R.string.inventory_counting_task_created, formatCountTaskDate(row.createdTime)),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Shows the user code, not the id the assignee filter uses, and only when it
                    // is not blank.
                    if (row.assignedUserCode.isNotBlank()) {
                        Text(
                            text = stringResource(R.string.inventory_counting_task_assigned, row.assignedUserCode),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                Column(
                    modifier = Modifier.width(150.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Counts are printed as given; they are not checked to add up to the total.
                    CountTaskStatRow(stringResource(R.string.inventory_counting_stat_total_rows), row.totalRows)
                    CountTaskStatRow(stringResource(R.string.inventory_counting_stat_counted_rows), row.countedRows)
                    CountTaskStatRow(stringResource(R.string.inventory_counting_stat_pending_rows), row.pendingRows)
                }
            }
        }
    }
}

/**
 * One shared formatter; DateTimeFormatter is immutable and can be reused across calls.
 */
private val countTaskDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Converts in the device's default time zone, so the shown day depends on it: 0 ms gives
 * 01.01.1970 in UTC but 31.12.1969 in zones west of UTC.
 */
private fun formatCountTaskDate(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis)
        .atZone(ZoneId.systemDefault())
        .toLocalDate()
        .format(countTaskDateFormatter)

@Composable
private fun CountTaskStatRow(
    label: String,
    value: Long,
) {
    // Label on the left and value on the right, spread across the 150 dp column by SpaceBetween.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = value.toString(),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Preview of the whole list view wrapped in the app theme.
 */
@Preview(name = "Count Task List View", widthDp = 600, heightDp = 960, showBackground = true)
@Composable
private fun CountTaskListViewPreview() {
    EvviLinTheme {
        CountTaskListViewPreviewContent()
    }
}

/**
 * Preview of the list view with an error message.
 */
@Preview(name = "Count Task List View Error", widthDp = 600, heightDp = 960, showBackground = true)
@Composable
private fun CountTaskListViewPreviewError() {
    EvviLinTheme {
        CountTaskListViewPreviewErrorContent()
    }
}

/**
 * Preview of a single task card.
 */
@Preview(name = "Count Task List Item Normal", widthDp = 600, showBackground = true)
@Composable
private fun CountTaskListItemPreviewNormal() {
    EvviLinTheme {
        CountTaskListItemPreviewNormalContent()
    }
}
