/*
 * Shows picking lists and batches as cards grouped by zone, with a sales/production tab, filter
 * chips and bottom-sheet pickers. ListPickingListsScreen loads a filter-option catalog and narrows
 * its zones to the session's warehouses and the selected warehouse. It then scopes the caller's
 * PickingFilters to those zones and queries the sales or the production endpoint with the
 * resulting zone ids. Returned rows are trimmed to the warehouse scope again before
 * PickingListItems draws one PickingListBatchListItem per row. One refresh counter restarts both
 * the catalog load and the list query, and the filter sheet shares the catalog's state holders so
 * its retry drives the same reload.
 */
package no.evvilin.warehouse.screens.picking

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import arrow.core.Either
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import no.evvilin.warehouse.LocalWarehouseSession
import no.evvilin.warehouse.R
import no.evvilin.warehouse.RegisterTopBarActions
import no.evvilin.warehouse.WarehouseSession
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryCriteria
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemCustomer
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemSalesOrderType
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemType
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemZone
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.sbServerRestPickingListAndPickingBatchQueries
import no.evvilin.warehouse.homeless.sbServerRestProductionPickingListAndPickingBatchQueries
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.ui.theme.EvviLinTheme

/**
 * Filters are hoisted. This composable reads filters and reports each change through
 * onFiltersChange, so the caller must pass the new value back in before chips and queries update.
 * onStartPicking is called only for zones whose isAssignable is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListPickingListsScreen(
    sbAuthMachinery: SBAuthMachinery,
    filters: PickingFilters,
    onFiltersChange: (PickingFilters) -> Unit,
    onStartPicking: (
        PickingListAndPickingBatchQueryResponseItem,
        PickingListAndPickingBatchQueryResponseItemZone,
    ) -> Unit,
) {
    val ctx = LocalContext.current
    // tenantId is a key of the catalog effect below, so switching tenant reloads the filter
    // options.
    val tenantId = sbAuthMachinery.tenantId
    val session = LocalWarehouseSession.current

    var isLoading by remember { mutableStateOf(true) }
    var rows by remember { mutableStateOf<List<PickingListAndPickingBatchQueryResponseItem>>(emptyList()) }
    // The catalog, its error, its loading flag and the refresh counter are kept both as
    // MutableState objects and as delegated vars. The filter sheet receives the holders
    // themselves, reads the catalog from them and writes the retry counter directly.
    val catalogState = remember { mutableStateOf(PickingFilterOptions()) }
    var catalog by catalogState
    val catalogErrorState = remember { mutableStateOf<String?>(null) }
    var catalogError by catalogErrorState
    val catalogLoadingState = remember { mutableStateOf(true) }
    var catalogLoading by catalogLoadingState
    // refreshNonce exists only to restart effects. Both the catalog effect and the query effect
    // take it as a key, so one increment reloads both.
    val refreshNonceState = remember { mutableStateOf(0) }
    var refreshNonce by refreshNonceState
    // openFilter doubles as the sheet's visibility flag: null means no sheet, and a type means the
    // sheet for that filter is open.
    var openFilter by remember { mutableStateOf<PickingListFilterType?>(null) }
    // Only the tab choice goes through rememberSaveable, so it alone survives configuration
    // changes. The rest of this state is rebuilt and reloaded.
    var useProductionHubQuery by rememberSaveable { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()

    // Loads the filter options. The loading flag is raised and the previous error cleared before
    // the call, so a retry hides the old message while it runs. The flag is lowered after either
    // outcome. On failure the previous catalog is kept and only the error is set.
    LaunchedEffect(tenantId, refreshNonce) {
        catalogLoading = true
        catalogError = null
        when (val result = sbServerRestPickingFilterOptions(sbAuthMachinery)) {
            is Either.Left -> catalogError = result.value.toUserMessage(sbAuthMachinery.ctx)
            is Either.Right -> catalog = result.value
        }
        catalogLoading = false
    }

    // Ids of every warehouse in the session. Catalog zones outside these are dropped before
    // anything else uses them.
    val selectedWarehouseIds = session.warehouses.map { it.id }.toSet()
    val assignedZones = catalog.zones.filter { it.warehouseId in selectedWarehouseIds }
    // With no selected warehouse, zones of all session warehouses stay in scope; otherwise only
    // the selected warehouse's zones remain. Example: with zones z1 (wh-1) and z2 (wh-2) and
    // selectedWarehouseId wh-2, scopedZones is [z2].
    val scopedZones = assignedZones.filter {
        session.selectedWarehouseId == null || it.warehouseId == session.selectedWarehouseId
    }
    val allowedZoneIds = scopedZones.map { it.zoneId }.toSet()
    // Zone scoping waits for this flag. Before the session and catalog are ready, allowedZoneIds
    // can be empty, and intersecting with it would wipe every stored zone selection.
    val isWarehouseScopeReady = session.ready && !catalogLoading && catalogError == null
    val scopedFilters = scopePickingFilters(
        filters = filters,
        warehouseZoneIds = allowedZoneIds,
        zoneCatalogReady = isWarehouseScopeReady,
    )

    // Writes the scoped filters back to the caller when scoping changed them, for example after a
    // warehouse switch. filters is not a key, so this runs when the scope changes, not on every
    // edit; edits from the sheet are already scoped by its callback.
    LaunchedEffect(isWarehouseScopeReady, session.selectedWarehouseId, assignedZones) {
        if (filters != scopedFilters) onFiltersChange(scopedFilters)
    }

    // Reruns the list query whenever any of its inputs changes. A key change cancels the running
    // coroutine and starts a new one from the top.
    LaunchedEffect(
        scopedFilters,
        useProductionHubQuery,
        refreshNonce,
        session.ready,
        session.selectedWarehouseId,
        catalogLoading,
        catalogError,
        assignedZones,
    ) {
        // Rows are cleared first, so results for old filters never show under new ones, and a
        // failed call below leaves the list empty.
        rows = emptyList()
        // While the session or catalog is still loading, nothing is queried and isLoading keeps
        // its value. The effect runs again when those keys change.
        if (!session.ready || catalogLoading) return@LaunchedEffect
        // With a catalog error there is no zone scope to query, so the effect only ends the
        // loading state and the screen shows the error with its retry.
        if (catalogError != null) {
            isLoading = false
            return@LaunchedEffect
        }
        // With no zone in scope there is nothing to ask for, so the list stays empty and no
        // network call is made.
        if (allowedZoneIds.isEmpty()) {
            isLoading = false
            return@LaunchedEffect
        }
        isLoading = true
        // Selected zones within the scope, or every scoped zone when none of the selected ones is
        // in scope; see pickingQueryZoneIds.
        val scopedZoneIds = pickingQueryZoneIds(scopedFilters.selectedZoneIds, scopedZones)
        // The production endpoint receives only zone ids. Customer, order type and campaign
        // filters reach only the sales query, which matches the disabled chips on the production
        // tab.
        if (useProductionHubQuery) {
            when (val result = sbServerRestProductionPickingListAndPickingBatchQueries(sbAuthMachinery, scopedZoneIds)) {
                is Either.Left -> Toast.makeText(ctx, result.value.toUserMessage(sbAuthMachinery.ctx), Toast.LENGTH_SHORT).show()
                is Either.Right -> rows = result.value
            }
        } else {
            // Zone ids are always sent. Each other selection is passed as null instead of an empty
            // list when nothing is selected.
            val req = PickingListAndPickingBatchQueryCriteria(
                warehouseZoneId = scopedZoneIds,
                customerId = scopedFilters.selectedCustomerIds.takeIf { it.isNotEmpty() }?.toList(),
                salesOrderTypeId =
                    scopedFilters.selectedSalesOrderTypeIds.takeIf { it.isNotEmpty() }?.toList(),
                campaignId = scopedFilters.selectedCampaignIds.takeIf { it.isNotEmpty() }?.toList(),
            )
            // On failure the user sees a short Toast, and the rows stay as they were cleared
            // above.
            when (val result = sbServerRestPickingListAndPickingBatchQueries(sbAuthMachinery, req)) {
                is Either.Left -> Toast.makeText(ctx, result.value.toUserMessage(sbAuthMachinery.ctx), Toast.LENGTH_SHORT).show()
                is Either.Right -> rows = result.value
            }
        }
        // Reached after either outcome of either query.
        isLoading = false
    }

    // The action is drawn in the app's top bar through RegisterTopBarActions, not in this Column.
    // Its disabled tint is the content colour at 38% alpha.
    RegisterTopBarActions {
        IconButton(
            onClick = { isLoading = true; refreshNonce++ },
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = WarehouseTopBarContentColor,
                disabledContentColor = WarehouseTopBarContentColor.copy(alpha = 0.38f),
            ),
        ) {
            Icon(Icons.Default.Refresh, contentDescription = "Refresh")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tab index 0 is the sales query and 1 is the production query. The index is derived from
        // the flag, so the tab and the query cannot disagree.
        PrimaryTabRow(
            selectedTabIndex = if (useProductionHubQuery) 1 else 0,
            containerColor = Color.White,
        ) {
            Tab(
                selected = !useProductionHubQuery,
                onClick = { useProductionHubQuery = false },
                text = ComposableSingletonsListPickingListsScreen.salesTabText,
            )
            Tab(
                selected = useProductionHubQuery,
                onClick = { useProductionHubQuery = true },
                text = ComposableSingletonsListPickingListsScreen.productionTabText,
            )
        }
        // The chips read scopedFilters, so a zone selection outside the current warehouse is never
        // shown as active. Reset replaces every filter with the PickingFilters() defaults.
        PickingListFilters(
            activeFilters = scopedFilters,
            production = useProductionHubQuery,
            onFilterClicked = { openFilter = it },
            onReset = { onFiltersChange(PickingFilters()) },
        )

        // The catalog error sits above the list with its own retry. The retry bumps refreshNonce
        // and so reruns the list query as well.
        catalogError?.let { err ->
            Text(err, modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { refreshNonce++ }, content = ComposableSingletonsListPickingListsScreen.retryButtonLabel)
        }

        // Rows are filtered again on the client because a row can span several warehouses. Zones
        // outside the scope are removed from each kept row; see pickingRowsForWarehouses.
        val warehouseScopedRows = pickingRowsForWarehouses(
            rows = rows,
            warehouseIds = if (session.selectedWarehouseId == null) {
                selectedWarehouseIds
            } else {
                setOf(session.selectedWarehouseId)
            },
        )
        // Zones that are not assignable are ignored here as well as by the card's disabled click.
        PickingListItems(
            rows = warehouseScopedRows,
            onStartPicking = { wb, zone ->
                if (zone.isAssignable) {
                    onStartPicking(wb, zone)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color(0xFFF2F2F2)),
        )
    }

    // The sheet is shown while openFilter is non-null, and dismissing it clears openFilter. Each
    // change re-scopes the edited filters before publishing them.
    openFilter?.let { type ->
        ModalBottomSheet(
            onDismissRequest = { openFilter = null },
            sheetState = sheetState,
            dragHandle = null,
        ) {
            // filters goes in unscoped for the toggle handlers to copy, while zoneFilters is the
            // scoped copy the zone picker shows as selected. availableZoneIds covers zones of
            // every session warehouse, not only the selected one.
            PickingFilterSheetContent(
                type = type,
                machinery = sbAuthMachinery,
                filters = filters,
                onFiltersChanged = { onFiltersChange(scopePickingFilters(it, allowedZoneIds, isWarehouseScopeReady)) },
                session = session,
                zones = assignedZones,
                zoneFilters = scopedFilters,
                saOptionsLoadError = catalogErrorState,
                saOptionsRetryCount = refreshNonceState,
                saOptionsLoading = catalogLoadingState,
                saOptions = catalogState,
                availableZoneIds = assignedZones.map { it.zoneId }.toSet(),
            )
        }
    }
}

/**
 * The items of the filter row: the warehouse filter button, the filter chips and the reset button.
 */
private fun pickingListFiltersRow(
    isProductionTabSelected: Boolean,
    filters: PickingFilters,
    onOpenFilter: (PickingListFilterType) -> Unit,
    onClear: () -> Unit,
    scope: LazyListScope,
) = with(scope) {
    // This fixed item comes first. The order type and customer chips follow, then zone, then
    // campaign on the sales tab, then reset.
    item(content = ComposableSingletonsListPickingListsScreen.filterButtonItem)
    val multiTypes = listOf(
        PickingListFilterType.ORDER_TYPE to "Transaction type",
        PickingListFilterType.CUSTOMER to "Customer",
    )
    // Each pair becomes one LazyRow item. On the production tab these chips are drawn selected but
    // disabled, with an empty click, because the production query does not use them.
    multiTypes.forEach { (type, lbl) ->
        item {
            val colorScheme = MaterialTheme.colorScheme
            if (!isProductionTabSelected) {
                // The when lists every enum entry, so a new PickingListFilterType needs a branch
                // here too. A null result counts as not selected.
                val isSelected = (
                    when (type) {
                        PickingListFilterType.ZONE -> filters.selectedZoneIds
                        PickingListFilterType.CUSTOMER -> filters.selectedCustomerIds
                        PickingListFilterType.CAMPAIGN -> filters.selectedCampaignIds
                        PickingListFilterType.ORDER_TYPE -> filters.selectedSalesOrderTypeIds
                    }
                )?.isNotEmpty() == true
                FilterChip(
                    selected = isSelected,
                    onClick = { onOpenFilter(type) },
                    label = {
                        Text(
                            text = lbl,
                            color = if (isSelected && colorScheme.primaryContainer.luminance() > 0.5f) {
                                colorScheme.onPrimaryContainer
                            } else if (isSelected) {
                                colorScheme.onPrimary
                            } else {
                                colorScheme.onSurface
                            },
                        )
                    },
                )
            } else {
                FilterChip(
                    selected = true,
                    onClick = {},
                    enabled = false,
                    label = {
                        Text(text = lbl, color = colorScheme.onSurfaceVariant)
                    },
                )
            }
        }
    }
    // The zone chip appears on both tabs because both queries filter by zone.
    item {
        FilterChip(
            selected = !filters.selectedZoneIds.isNullOrEmpty(),
            onClick = { onOpenFilter(PickingListFilterType.ZONE) },
            label = {
                Text(text = stringResource(R.string.filter_zone_title))
            },
        )
    }
    // The campaign chip appears only on the sales tab.
    if (!isProductionTabSelected) {
        // Active when at least one campaign id is selected; a null set counts as none.
        item {
            FilterChip(
                selected = !filters.selectedCampaignIds.isNullOrEmpty(),
                onClick = { onOpenFilter(PickingListFilterType.CAMPAIGN) },
                label = {
                    Text(text = stringResource(R.string.filter_campaign_title))
                },
            )
        }
    }
    // onClear is the screen's reset, which clears zone selections as well as the chip filters
    // above.
    item {
        TextButton(onClick = onClear, content = ComposableSingletonsListPickingListsScreen.resetFiltersButtonLabel)
    }
}

/**
 * The colour of the content of the app's top bar: onSurface of the default light scheme, the
 * colour the top bar draws its title in.
 */
val WarehouseTopBarContentColor = Color(0xFF1D1B20)

/**
 * One chip of a filter sheet: the id it selects and the text it shows.
 */
data class FilterChipOption(val id: String, val label: String)

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun FilterSheetMultiselect(
    title: String,
    selectedIds: Set<String>,
    options: List<FilterChipOption>,
    onDone: (Set<String>) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The draft is seeded from selectedIds on first composition only and is not re-seeded if
    // selectedIds changes later. Taps edit only the draft until one of the buttons calls onDone.
    var draft by remember { mutableStateOf(selectedIds) }
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "Lambda",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            options.forEach { opt ->
                val isSelected = opt.id in draft
                FilterChip(
                    selected = isSelected,
                    onClick = {
                        draft = if (isSelected) {
                            draft.filterNot { it == opt.id }.toSet()
                        } else {
                            draft + opt.id
                        }
                    },
                    label = {
                        Text(
                            text = opt.label,
                            color = if (isSelected && colorScheme.primaryContainer.luminance() > 0.5f) {
                                colorScheme.onPrimaryContainer
                            } else if (isSelected) {
                                colorScheme.onPrimary
                            } else {
                                colorScheme.onSurface
                            },
                        )
                    },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // This button reports an empty set and leaves the draft untouched, while the next one
            // reports the draft as it stands.
            TextButton(onClick = { onDone(emptySet()) }) {
                Text(text = "Lambda")
            }
            Spacer(Modifier.size(8.dp))
            TextButton(onClick = { onDone(draft) }) {
                Text(text = "Lambda")
            }
        }
    }
}

@Composable
private fun PickingListItems(
    rows: List<PickingListAndPickingBatchQueryResponseItem>,
    onStartPicking: (
        PickingListAndPickingBatchQueryResponseItem,
        PickingListAndPickingBatchQueryResponseItemZone,
    ) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no rows, a centred placeholder fills the space given by modifier and the function
    // returns before any LazyColumn is built.
    if (rows.isEmpty()) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Lambda",
                modifier = Modifier.padding(24.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        return
    }

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // id is the item key, so it must be unique across rows; LazyColumn rejects duplicate keys.
        items(rows, key = { it.id }) { item ->
            PickingListBatchListItem(
                item = item,
                onZoneClick = onStartPicking,
                modifier = Modifier.padding(horizontal = 14.dp),
            )
        }
    }
}

@Composable
private fun PickingZoneProgressPillsRow(
    unassigned: Int,
    inProgress: Int,
    ended: Int,
    modifier: Modifier = Modifier,
    pillHeight: Dp = 36.dp,
) {
    val arrangement = Arrangement.spacedBy(6.dp)
    val pillShape = RoundedCornerShape(14.dp)

    // Declared as a RowScope extension so each pill can take a weight inside the enclosing Row.
    @Composable
    fun RowScope.Pill(
        label: String,
        count: Int,
        bg: Color,
        fg: Color,
        pillWeight: Float,
        description: String,
    ) {
        // Merging descendants makes a screen reader announce one node, for example "Open picking
        // batches, 3", instead of the inner text.
        val semanticsDescription = "$description, $count"
        // Only a transparent pill gets an outline, 1.5 dp in its text colour, which gives it a
        // visible edge. Filled pills have no border.
        val border = if (bg == Color.Transparent) BorderStroke(1.5.dp, fg) else null
        Surface(
            shape = pillShape,
            color = bg,
            modifier = Modifier
                .weight(pillWeight)
                .height(pillHeight)
                .semantics(mergeDescendants = true) {
                    contentDescription = semanticsDescription
                },
            border = border,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "$label ($count)",
                    color = fg,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }

    // Equal-width pills.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = arrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1 each, the three pills share equally the width left after the two 6 dp
        // gaps. On a 300 dp row each pill is (300 - 12) / 3 = 96 dp wide.
        Pill(
            label = "Open",
            count = unassigned,
            bg = Color(0xFFFACE2A),
            fg = Color.Black,
            pillWeight = 1f,
            description = "Open picking batches",
        )
        Pill(
            label = "In progress",
            count = inProgress,
            bg = Color(0xFF000080),
            fg = Color.White,
            pillWeight = 1f,
            description = "In progress picking batches",
        )
        Pill(
            label = "Ended",
            count = ended,
            bg = Color.Transparent,
            fg = Color(0xFF284F8C),
            pillWeight = 1f,
            description = "Ended picking batches",
        )
    }
}

// Top bar action: bumps the refresh counter, or shows a spinner while loading.
@Composable
private fun RowScope.RefreshTopBarAction(
    refreshCount: MutableState<Int>,
    isLoading: MutableState<Boolean>
) {
    // The click lambda is remembered without keys, so it keeps the refreshCount holder it captured
    // on first composition.
    val onRefresh = remember {
        { refreshCount.value += 1 }
    }

    // While loading, the button is disabled and shows a 20 dp spinner in place of the refresh
    // icon.
    val isRefreshing = readFlag(isLoading)
    IconButton(
        onClick = onRefresh,
        enabled = !isRefreshing
    ) {
        if (isRefreshing) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = stringResource(R.string.action_refresh_picking_lists)
            )
        }
    }
}

// Accessors for the screen's state holders.
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPickingLists(
    state: MutableState<List<PickingListAndPickingBatchQueryResponseItem>>
): List<PickingListAndPickingBatchQueryResponseItem> = state.value

private fun readFilterOptions(
    state: MutableState<PickingFilterOptions>
): PickingFilterOptions = state.value

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFilterType(
    state: MutableState<PickingListFilterType>
): PickingListFilterType = state.value

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Bottom sheet content for the currently selected picking list filter type.
@Composable
private fun ColumnScope.PickingFilterSheetContent(
    type: PickingListFilterType,
    machinery: SBAuthMachinery,
    filters: PickingFilters,
    onFiltersChanged: (PickingFilters) -> Unit,
    session: WarehouseSession,
    zones: List<WarehouseZoneFilterOption>,
    zoneFilters: PickingFilters,
    saOptionsLoadError: MutableState<String?>,
    saOptionsRetryCount: MutableState<Int>,
    saOptionsLoading: MutableState<Boolean>,
    saOptions: MutableState<PickingFilterOptions>,
    availableZoneIds: Set<String>,
) {
    // imePadding keeps the sheet's content above the on-screen keyboard, for example while typing
    // in the customer filter.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().imePadding().padding(16.dp)) {

        // The customer filter bypasses the catalog's error and loading states: it receives
        // machinery and does not read the catalog. The other three filters build their options
        // from it.
        if (type != PickingListFilterType.CUSTOMER && saOptionsLoadError.value != null) {
            Text(saOptionsLoadError.value!!, color = MaterialTheme.colorScheme.error)
            // Retry writes the screen's refresh counter directly. That restarts the screen's
            // catalog load, which drives the loading and error states this sheet reads.
            TextButton(content = {
                Text(stringResource(R.string.welcome_5_ex_try_again))
            }, onClick = {
                saOptionsRetryCount.value = saOptionsRetryCount.value + 1
            })
        } else if (type != PickingListFilterType.CUSTOMER && saOptionsLoading.value) {
            CircularProgressIndicator(modifier = Modifier.padding(16.dp))
        } else {
            when (type) {
                PickingListFilterType.CUSTOMER -> {
                    PickingCustomerFilter(
                        auth = machinery,
                        selectedIds = filters.selectedCustomerIds,
                        onToggle = { id -> onCustomerToggled(onFiltersChanged, filters, id) },
                        onClear = { onCustomersCleared(onFiltersChanged, filters) },
                    )
                }
                PickingListFilterType.ORDER_TYPE -> {
                    val title = stringResource(R.string.filter_order_type_title)
                    // Options are sorted by lowercased name, so letter case does not affect the
                    // order: "bulk" comes before "Web".
                    val options = saOptions.value.salesOrderTypes
                        .sortedBy { it.name.lowercase() }
                        .map { PickingFilterOption(it.id, it.name) }
                    PickingCatalogFilter(
                        title = title,
                        options = options,
                        selectedIds = filters.selectedSalesOrderTypeIds,
                        onToggle = { id -> onSalesOrderTypeToggled(onFiltersChanged, filters, id) },
                        onClear = { onSalesOrderTypesCleared(onFiltersChanged, filters) },
                    )
                }
                PickingListFilterType.CAMPAIGN -> {
                    val title = stringResource(R.string.filter_campaign_title)
                    // A missing campaign list counts as empty. Each label joins an optional code
                    // and the name: code "C7" with name "Spring" gives "C7 · Spring", and a null
                    // or blank code leaves just "Spring".
                    val options = (saOptions.value.campaigns ?: emptyList())
                        .sortedBy { it.name.lowercase() }
                        .map { c ->
                            val code = c.code?.takeIf { it.isNotBlank() }
                            PickingFilterOption(
                                id = c.id,
                                label = listOfNotNull(code, c.name).joinToString(" · "),
                            )
                        }
                    PickingCatalogFilter(
                        title = title,
                        options = options,
                        selectedIds = filters.selectedCampaignIds,
                        onToggle = { id -> onCampaignToggled(onFiltersChanged, filters, id) },
                        onClear = { onCampaignsCleared(onFiltersChanged, filters) },
                    )
                }
                PickingListFilterType.ZONE -> {
                    // The warehouse used as context is the selected one; otherwise it is the
                    // warehouse of the first zone in zones that is currently selected. It is null
                    // when neither exists.
                    val zoneContextWarehouseId = session.selectedWarehouseId
                        ?: zones.firstOrNull { it.zoneId in zoneFilters.selectedZoneIds }?.warehouseId
                    // Only zones in availableZoneIds are offered, and their selected state comes
                    // from zoneFilters, the scoped filters.
                    val filteredZoneOptions = zones.filter { it.zoneId in availableZoneIds }
                    PickingWarehouseZoneFilter(
                        options = filteredZoneOptions,
                        selectedIds = zoneFilters.selectedZoneIds,
                        selectedWarehouseId = zoneContextWarehouseId,
                        onToggle = { id -> onZoneToggled(onFiltersChanged, filters, id) },
                        onClear = { onZonesCleared(onFiltersChanged, filters) },
                    )
                }
            }
        }
    }
}

/**
 * Each handler copies filters with one set replaced and passes the result up, where the screen
 * re-scopes it. Copying keeps every other field at its stored value.
 */
private fun onCustomerToggled(
    onFiltersChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
    customerId: String,
) {
    onFiltersChanged(
        filters.copy(selectedCustomerIds = filters.selectedCustomerIds.toggle(customerId))
    )
}

private fun onCustomersCleared(
    onFiltersChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
) {
    onFiltersChanged(filters.copy(selectedCustomerIds = emptySet()))
}

private fun onSalesOrderTypeToggled(
    onFilterChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
    id: String,
) = onFilterChanged(
    filters.copy(selectedSalesOrderTypeIds = filters.selectedSalesOrderTypeIds.toggle(id)),
)

private fun onSalesOrderTypesCleared(
    onFilterChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
) = onFilterChanged(filters.copy(selectedSalesOrderTypeIds = emptySet()))

private fun onCampaignToggled(
    onFilterChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
    id: String,
) = onFilterChanged(filters.copy(selectedCampaignIds = filters.selectedCampaignIds.toggle(id)))

private fun onCampaignsCleared(
    onFilterChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
) = onFilterChanged(filters.copy(selectedCampaignIds = emptySet()))

private fun onZoneToggled(
    onFilterChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
    id: String,
) = onFilterChanged(filters.copy(selectedZoneIds = filters.selectedZoneIds.toggle(id)))

private fun onZonesCleared(
    onFilterChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
) = onFilterChanged(filters.copy(selectedZoneIds = emptySet()))

/**
 * Keeps a row when any of its warehouseIds is in scope, then drops its zones in other warehouses.
 * Example: with scope {wh-1}, a row in wh-1 and wh-2 keeps only its wh-1 zone, and a row only in
 * wh-3 is removed. A kept row ends up with no zones if none of its zones is in scope. An empty
 * scope gives an empty list.
 */
fun pickingRowsForWarehouses(
    rows: List<PickingListAndPickingBatchQueryResponseItem>,
    warehouseIds: Set<String>,
): List<PickingListAndPickingBatchQueryResponseItem> {
    return rows
        .filter { row -> row.warehouseIds.any { warehouseId -> warehouseId in warehouseIds } }
        .map { row ->
            row.copy(
                zones = row.zones.filter { zone -> zone.warehouseId in warehouseIds },
            )
        }
}

// Uses the selected zones that exist in the catalog; if none do, queries all catalog zones.
fun pickingQueryZoneIds(
    selectedZoneIds: Set<String>,
    zones: List<WarehouseZoneFilterOption>,
): List<String> {
    // Example: with zones z1 and z2, selection {z1, z9} queries [z1], while selection {z9} or an
    // empty one queries [z1, z2]. An empty zone list gives an empty result.
    val allZoneIds = zones.map { zone -> zone.zoneId }.toSet()
    val scopedSelection = selectedZoneIds.intersect(allZoneIds)
    return if (scopedSelection.isNotEmpty()) {
        scopedSelection.toList()
    } else {
        allZoneIds.toList()
    }
}

// Drops selected zones outside the warehouse once the zone catalog has loaded.
fun scopePickingFilters(
    filters: PickingFilters,
    warehouseZoneIds: Set<String>,
    zoneCatalogReady: Boolean,
): PickingFilters = if (zoneCatalogReady) {
    // Only zone ids are scoped; customer, order type and campaign selections pass through
    // unchanged. Example: selection {z1, z5} with warehouse zones {z1, z2} becomes {z1}. While the
    // catalog is not ready, filters are returned as they are, so stored selections survive the
    // loading phase.
    filters.copy(selectedZoneIds = filters.selectedZoneIds.intersect(warehouseZoneIds))
} else {
    filters
}

/**
 * Returns a new set and does not modify the receiver. {a, b}.toggle(b) is {a}, and {a}.toggle(c)
 * is {a, c}.
 */
fun Set<String>.toggle(id: String): Set<String> = if (id in this) minus(id) else plus(id)

@Composable
private fun PickingListFilters(
    activeFilters: PickingFilters,
    production: Boolean,
    onFilterClicked: (PickingListFilterType) -> Unit,
    onReset: () -> Unit,
) {
    // The row scrolls horizontally, so chips that do not fit on screen are reached by swiping.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // pickingListFiltersRow adds its items to this LazyListScope, which is why the scope is
        // passed explicitly.
        pickingListFiltersRow(production, activeFilters, onFilterClicked, onReset, this)
    }
}

/**
 * Draws one card per list or batch: its number, order type and campaign badges, an optional
 * subtitle, then one card per zone. A zone card is clickable only when the zone's isAssignable is
 * true.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PickingListBatchListItem(
    item: PickingListAndPickingBatchQueryResponseItem,
    onZoneClick: (PickingListAndPickingBatchQueryResponseItem, PickingListAndPickingBatchQueryResponseItemZone) -> Unit,
    modifier: Modifier = Modifier
) {
    val title = item.number
    val subtitle = run {
        val prodOrderNums = item.productionOrderNumbers ?: emptyList()

        // Prefer production order numbers if provided
        if (prodOrderNums.isNotEmpty()) {
            prodOrderNums.joinToString(", ")
        } else {
            when {
                // Customer fallback used when there are no production order numbers. A name and a
                // number give "Name (C1)", a name alone gives the name, a number alone gives
                // "(C1)", and neither gives null.
                item.customerName != null && item.customerNumber != null ->
                    "${item.customerName} (${item.customerNumber})"

                item.customerName != null ->
                    item.customerName

                item.customerNumber != null ->
                    "(${item.customerNumber})"

                else -> null
            }
        }
    }

    OutlinedCard(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = Color.White)
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(6.dp))
                FlowRow(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    item.salesOrderTypeNames.forEach { typeName ->
                        SalesOrderTypeBadge(typeName)
                    }
                    // Campaign codes may be null. Duplicates and blank codes are removed, so the
                    // codes ["C1", "C1", " "] produce a single badge.
                    val campaignCodes =
                        (item.campaignCodes ?: emptyList()).distinct().filter { it.isNotBlank() }
                    campaignCodes.forEach { code ->
                        CampaignBadge(code)
                    }
                }
            }
            // A null or blank subtitle is not drawn, so no empty line appears under the title.
            subtitle?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.End) }

            item.zones.forEach { zone ->
                val assignable = zone.isAssignable
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = assignable) {
                            onZoneClick(item, zone)
                        },
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF2F2F2))
                ) {
                    // isSelected receives the zone's assignability, which sets the tint of the
                    // trailing arrow.
                    PickingListBatchCardContent(zone = zone, isSelected = assignable, textColor = Color.Black)
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.PickingListBatchCardContent(
    zone: PickingListAndPickingBatchQueryResponseItemZone,
    isSelected: Boolean,
    textColor: Color,
) {
    // IntrinsicSize.Min sizes the row to its content, at least 82 dp high, so the colour strip's
    // fillMaxHeight matches the card's height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 82.dp)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(6.dp)
                .fillMaxHeight()
                .background(
                    color = zone.colorHex.toComposeColorOrNull() ?: androidx.compose.ui.graphics.Color.Transparent,
                    shape = RoundedCornerShape(topStart = 12.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 12.dp)
                )
        )
        Spacer(modifier = Modifier.width(10.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = 10.dp,
                    end = 12.dp,
                    bottom = 10.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // linesToPick is converted to Int for display and for the plural lookup of the lines
            // label.
            val linesCount = zone.linesToPick.toInt()
            val linesLabel = pluralStringResource(R.plurals.lines_label, linesCount)
            // stripTrailingZeros with toPlainString prints 16.00 as "16", 1.50 as "1.5", and 10 as
            // "10" rather than the exponent form "1E+1".
            val qtyText = zone.quantityToPick.stripTrailingZeros().toPlainString()
            val itemsLabel =
                pluralStringResource(
                    R.plurals.items_label,
                    if (zone.quantityToPick.compareTo(java.math.BigDecimal.ONE) == 0) 1 else 2
                )

            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = zone.name,
                        color = textColor,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                // A zone that cannot be assigned gets a status line under its name.
                if (!zone.isAssignable) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.status_in_picking),
                        color = textColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // This weighted spacer pushes the counts and the arrow to the end of the row.
            Spacer(modifier = Modifier.weight(1f))

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                SummaryCountLabel(
                    countText = linesCount.toString(),
                    labelText = linesLabel,
                    textColor
                )
                Spacer(modifier = Modifier.width(12.dp))
                SummaryCountLabel(
                    countText = qtyText,
                    labelText = itemsLabel,
                    textColor
                )
            }

            Spacer(modifier = Modifier.width(16.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isSelected) Color(0xFF374151) else Color(0xFF9CA3AF)
            )
        }
    }
}

@Composable
private fun SummaryCountLabel(
    countText: String,
    labelText: String,
    color: Color,
) {
    // Stacks a count over its label, centred, both in the given colour. It is used for the lines
    // and items totals of a zone.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = countText,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = color,
        )
        Spacer(Modifier.width(3.dp))
        Text(
            text = labelText,
            style = MaterialTheme.typography.bodySmall,
            color = color,
        )
    }
}

// Parses a hex colour with or without a leading '#'; null when blank or unparsable.
private fun String?.toComposeColorOrNull(): Color? {
    // A null receiver becomes an empty string and surrounding whitespace is removed, so " abc123 "
    // parses the same as "#abc123".
    val raw = this?.trim().orEmpty()
    if (raw.isBlank()) return null
    val argb = if (raw.startsWith("#")) raw else "#$raw"
    // parseColor throws on malformed input, and runCatching turns that into null.
    return runCatching { Color(android.graphics.Color.parseColor(argb)) }.getOrNull()
}

@Composable
private fun SalesOrderTypeBadge(label: String) {
    // Order type names appear as small text on a fixed light rounded background, padded 8 dp
    // across and 2 dp down.
    Text(
        text = label,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .background(
                color = Color(0xFFE8EEF9),
                shape = RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

@Composable
private fun CampaignBadge(code: String) {
    // Campaign codes use white text on a filled badge with the same shape and padding as the order
    // type badge.
    Text(
        text = code,
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .background(
                color = Color(0xFFE12AFB),
                shape = RoundedCornerShape(10.dp),
            )
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

@Preview(showBackground = true, heightDp = 360)
@Composable
private fun PickingListCampaignPreview() {
    // Renders one campaign badge inside the app theme.
    EvviLinTheme {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CampaignBadge(code = "CMP-2026-14")
        }
    }
}

@Preview(showBackground = true, heightDp = 520)
@Composable
private fun PickingListBatchListItemPreviewPickingList() {
    EvviLinTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Uses the default two zones. The second zone has a null colour and is not assignable,
            // so both colour cases appear in one preview.
            PickingListBatchListItem(
                item = previewPickingListBatchItem(),
                onZoneClick = { _, _ -> },
            )
        }
    }
}

@Preview(showBackground = true, heightDp = 460)
@Composable
private fun PickingListBatchListItemPreviewPickingBatch() {
    EvviLinTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The single zone's colour has no leading '#', and its type is PICKING_BATCH, so this
            // preview shows a batch item.
            PickingListBatchListItem(
                item = previewPickingListBatchItem(
                    id = "pb-1",
                    number = "BATCH-204",
                    type = PickingListAndPickingBatchQueryResponseItemType.PICKING_BATCH,
                    customerName = "Lindmo Marked",
                    customerNumber = "C1044",
                    salesOrderTypeNames = listOf("Drone"),
                    zones = listOf(
                        PickingListAndPickingBatchQueryResponseItemZone(
                            id = "zone-batch",
                            name = "Batch Deck",
                            warehouseId = "wh-1",
                            warehouseName = "Oslo",
                            linesToPick = 6L,
                            quantityToPick = BigDecimal("14"),
                            unassignedPickingLists = 6L,
                            unassignedLinesToPick = 5L,
                            isAssignable = true,
                            colorHex = "00D5FF",
                        ),
                    ),
                ),
                onZoneClick = { _, _ -> },
            )
        }
    }
}

@Preview(showBackground = true, heightDp = 420)
@Composable
private fun PickingListBatchListItemPreviewLoadingState() {
    EvviLinTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Renders the default preview item with a no-op click, the same content as the picking
            // list preview.
            PickingListBatchListItem(
                item = previewPickingListBatchItem(),
                onZoneClick = { _, _ -> },
            )
        }
    }
}

/**
 * Builds a response item with fixed warehouse, company and sales order numbers. Its totals, 11
 * lines and 23 items, equal the sums of the default zones (8 + 3 and 16 + 7), but they are not
 * recomputed when other zones are passed in.
 */
internal fun previewPickingListBatchItem(
    id: String = "pl-1",
    number: String = "PL-2045",
    type: PickingListAndPickingBatchQueryResponseItemType = PickingListAndPickingBatchQueryResponseItemType.PICKING_LIST,
    customerName: String? = "Fjordvik Senter",
    customerNumber: String? = "C1001",
    salesOrderTypeNames: List<String> = listOf("Web Order"),
    zones: List<PickingListAndPickingBatchQueryResponseItemZone> = listOf(
        PickingListAndPickingBatchQueryResponseItemZone(
            id = "zone-1",
            name = "Main Picking",
            warehouseId = "wh-1",
            warehouseName = "Oslo",
            linesToPick = 8L,
            quantityToPick = BigDecimal("16"),
            unassignedPickingLists = 1L,
            unassignedLinesToPick = 8L,
            isAssignable = true,
            colorHex = "0F766E",
        ),
        PickingListAndPickingBatchQueryResponseItemZone(
            id = "zone-2",
            name = "Overflow",
            warehouseId = "wh-1",
            warehouseName = "Oslo",
            linesToPick = 3L,
            quantityToPick = BigDecimal("7"),
            unassignedPickingLists = 0L,
            unassignedLinesToPick = 0L,
            isAssignable = false,
            colorHex = null,
        ),
    ),
): PickingListAndPickingBatchQueryResponseItem {
    // Sales order type ids are numbered from 1 by position, so ["Retail", "Web"] gives "type-1"
    // and "type-2" in both salesOrderTypeIds and salesOrderTypes. warehouseZoneNames come from
    // zones, and a null customerName empties both customerIds and customers, so paired fields
    // always agree.
    return PickingListAndPickingBatchQueryResponseItem(
        id = id,
        number = number,
        transactionType = type,
        warehouseIds = listOf("wh-1"),
        warehouseNames = listOf("Oslo"),
        warehouseZoneNames = zones.map { it.name },
        companyNames = listOf("ExampleCo"),
        customerIds = if (customerName == null) emptyList() else listOf("cust-1"),
        customers = if (customerName == null) emptyList() else listOf(
            PickingListAndPickingBatchQueryResponseItemCustomer(id = "cust-1", name = customerName, number = customerNumber)
        ),
        customerName = customerName,
        customerNumber = customerNumber,
        salesOrderTypeIds = salesOrderTypeNames.mapIndexed { index, _ -> "type-${index + 1}" },
        salesOrderTypes = salesOrderTypeNames.mapIndexed { index, name ->
            PickingListAndPickingBatchQueryResponseItemSalesOrderType(id = "type-${index + 1}", name = name)
        },
        salesOrderTypeNames = salesOrderTypeNames,
        salesOrderNumbers = listOf("SO-1001", "SO-1002"),
        linesToPick = BigDecimal("11"),
        quantityToPick = BigDecimal("23"),
        zones = zones,
        modifiedTime = 0L,
        modifiedBy = "preview"
    )
}

/**
 * Each entry has a branch in the exhaustive when blocks of pickingListFiltersRow and
 * PickingFilterSheetContent, so adding an entry means updating both.
 */
private enum class PickingListFilterType {
    ZONE,
    CUSTOMER,
    ORDER_TYPE,
    CAMPAIGN
}
