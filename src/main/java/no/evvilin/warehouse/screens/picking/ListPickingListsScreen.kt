package no.evvilin.warehouse.screens.picking

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import arrow.core.Either
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import no.evvilin.warehouse.LocalWarehouseSession
import no.evvilin.warehouse.RegisterTopBarActions
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryCriteria
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemZone
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.sbServerRestPickingListAndPickingBatchQueries
import no.evvilin.warehouse.homeless.sbServerRestProductionPickingListAndPickingBatchQueries
import no.evvilin.warehouse.homeless.toUserMessage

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
    val tenantId = sbAuthMachinery.tenantId
    val session = LocalWarehouseSession.current

    // isLoading starts true and the refresh button sets it again, so the first query begins in the
    // loading state.
    var isLoading by remember { mutableStateOf(true) }
    var rows by remember { mutableStateOf<List<PickingListAndPickingBatchQueryResponseItem>>(emptyList()) }
    var catalog by remember { mutableStateOf(PickingFilterOptions()) }
    var catalogError by remember { mutableStateOf<String?>(null) }
    // The catalog starts as loading, so the row query waits for the first catalog fetch.
    var catalogLoading by remember { mutableStateOf(true) }
    var refreshNonce by remember { mutableStateOf(0) }
    var openFilter by remember { mutableStateOf<PickingListFilterType?>(null) }
    // The tab choice is kept with rememberSaveable, so it survives configuration changes. The
    // other state here starts over.
    var useProductionHubQuery by rememberSaveable { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()

    // The filter catalog reloads when the tenant changes or refreshNonce is bumped. catalogLoading
    // is set first so the row query waits for the new catalog.
    LaunchedEffect(tenantId, refreshNonce) {
        catalogLoading = true
        catalogError = null
        when (val result = sbServerRestPickingFilterOptions(sbAuthMachinery)) {
            is Either.Left -> catalogError = result.value.toUserMessage(sbAuthMachinery.ctx)
            is Either.Right -> catalog = result.value
        }
        catalogLoading = false
    }

    // Zones are narrowed in two steps. First they are limited to the warehouses in the session.
    // Then, if a warehouse is selected, only that one is kept. A null selection means every
    // session warehouse.
    val selectedWarehouseIds = session.warehouses.map { it.id }.toSet()
    val assignedZones = catalog.zones.filter { it.warehouseId in selectedWarehouseIds }
    val scopedZones = assignedZones.filter {
        session.selectedWarehouseId == null || it.warehouseId == session.selectedWarehouseId
    }
    val allowedZoneIds = scopedZones.map { it.zoneId }.toSet()
    // Pruning depends on three things: the session warehouses, a finished catalog load, and no
    // catalog error. Until all hold, scopePickingFilters is told the zone scope is not ready.
    val isWarehouseScopeReady = session.ready && !catalogLoading && catalogError == null
    val scopedFilters = scopePickingFilters(
        filters = filters,
        allowedZoneIds = allowedZoneIds,
        isWarehouseScopeReady = isWarehouseScopeReady,
    )

    // The scoped filters are pushed back to the owner only when they differ from the current ones.
    // Without that check, every recomposition would call onFiltersChange again. It runs when
    // readiness, the selected warehouse or the assigned zones change.
    LaunchedEffect(isWarehouseScopeReady, session.selectedWarehouseId, assignedZones) {
        if (filters != scopedFilters) onFiltersChange(scopedFilters)
    }

    // Every scope input keys this effect, so a change of warehouse, tab, filters or catalog state
    // restarts it and cancels any query still in flight. Rows are cleared first so results from
    // the previous scope are never shown while the new query runs or when it bails out.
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
        rows = emptyList()
        // While the session or the catalog is still loading, no query is made and isLoading keeps
        // its current value; the catalog effect changing catalogLoading restarts this one.
        if (!session.ready || catalogLoading) return@LaunchedEffect
        if (catalogError != null) {
            isLoading = false
            return@LaunchedEffect
        }
        // With no zones in scope there is nothing to ask for, so loading ends with an empty list
        // instead of sending an unrestricted query.
        if (allowedZoneIds.isEmpty()) {
            isLoading = false
            return@LaunchedEffect
        }
        isLoading = true
        val scopedZoneIds = pickingQueryZoneIds(scopedFilters.selectedZoneIds, scopedZones)
        // The production tab sends only zone ids. Customer, transaction type and campaign filters
        // are not part of that request.
        if (useProductionHubQuery) {
            when (val result = sbServerRestProductionPickingListAndPickingBatchQueries(sbAuthMachinery, scopedZoneIds)) {
                is Either.Left -> Toast.makeText(ctx, result.value.toUserMessage(sbAuthMachinery.ctx), Toast.LENGTH_SHORT).show()
                is Either.Right -> rows = result.value
            }
        } else {
            // Empty selections become null through takeIf, so the criteria carries null for an
            // unused filter rather than an empty list.
            val req = PickingListAndPickingBatchQueryCriteria(
                zoneIds = scopedZoneIds,
                customerCodes = scopedFilters.selectedCustomerIds.takeIf { it.isNotEmpty() }?.toList(),
                salesOrderTransactionTypeCodes =
                    scopedFilters.selectedSalesOrderTypeIds.takeIf { it.isNotEmpty() }?.toList(),
                campaignIds = scopedFilters.selectedCampaignIds.takeIf { it.isNotEmpty() }?.toList(),
            )
            when (val result = sbServerRestPickingListAndPickingBatchQueries(sbAuthMachinery, req)) {
                is Either.Left -> Toast.makeText(ctx, result.value.toUserMessage(sbAuthMachinery.ctx), Toast.LENGTH_SHORT).show()
                is Either.Right -> rows = result.value
            }
        }
        isLoading = false
    }

    RegisterTopBarActions {
        // Bumping refreshNonce restarts both the catalog effect and the row effect, because both
        // are keyed on it.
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
        // Tab index 0 is the standard query and index 1 is the production hub query.
        PrimaryTabRow(
            selectedTabIndex = if (useProductionHubQuery) 1 else 0,
            containerColor = Color.White,
        ) {
            Tab(
                selected = !useProductionHubQuery,
                onClick = { useProductionHubQuery = false },
                text = { Text("Lambda") },
            )
            Tab(
                selected = useProductionHubQuery,
                onClick = { useProductionHubQuery = true },
                text = { Text("Lambda") },
            )
        }
        PickingListFilters(
            filters = scopedFilters,
            isProductionTabSelected = useProductionHubQuery,
            onOpenFilter = { openFilter = it },
            onClear = { onFiltersChange(PickingFilters()) },
        )

        catalogError?.let { err ->
            Text(err, modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
            // Retry only bumps refreshNonce, which reloads the catalog and then the rows.
            TextButton(onClick = { refreshNonce++ }) { Text("Retry") }
        }

        // Rows are filtered again on the client. A selected warehouse keeps only its rows; no
        // selection keeps rows for every session warehouse.
        val warehouseScopedRows = pickingRowsForWarehouses(
            rows = rows,
            selectedWarehouseIds = if (session.selectedWarehouseId == null) {
                selectedWarehouseIds
            } else {
                setOf(session.selectedWarehouseId)
            },
        )
        PickingListItems(
            rows = warehouseScopedRows,
            onStartPicking = { wb, zone ->
                if (zone.isAssignable()) {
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
    // Done re-scopes the edited filters before publishing them.
    openFilter?.let { type ->
        ModalBottomSheet(
            onDismissRequest = { openFilter = null },
            sheetState = sheetState,
            dragHandle = null,
        ) {
            when (type) {
                PickingListFilterType.Customer -> {
                    FilterSheetMultiselect(
                        title = "Filter by customer",
                        selectedIds = filters.selectedCustomerIds.orEmpty(),
                        options = catalog.customers.map { FilterChipOption(it.code, it.displayLine()) },
                        onDone = { selected ->
                            onFiltersChange(scopePickingFilters(
                                filters.copy(selectedCustomerIds = selected),
                                allowedZoneIds,
                                session.ready,
                            ))
                        },
                    )
                }

                PickingListFilterType.SalesOrderType -> {
                    FilterSheetMultiselect(
                        title = "Filter by transaction type",
                        selectedIds = filters.selectedSalesOrderTypeIds.orEmpty(),
                        options = catalog.salesOrderTransactionTypes.map {
                            FilterChipOption(it.code, it.displayLine())
                        },
                        onDone = { selected ->
                            onFiltersChange(scopePickingFilters(
                                filters.copy(selectedSalesOrderTypeIds = selected),
                                allowedZoneIds,
                                session.ready,
                            ))
                        },
                    )
                }

                PickingListFilterType.Zone -> {
                    FilterSheetMultiselect(
                        title = "Filter by zone",
                        selectedIds = filters.selectedZoneIds.orEmpty(),
                        options = assignedZones.mapNotNull { z ->
                            val id = z.zoneId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                            FilterChipOption(id, z.displayLine())
                        },
                        onDone = { selected ->
                            onFiltersChange(scopePickingFilters(
                                filters.copy(selectedZoneIds = selected),
                                allowedZoneIds,
                                session.ready,
                            ))
                        },
                    )
                }

                PickingListFilterType.CampaignId -> {
                    FilterSheetMultiselect(
                        title = "Filter by campaign",
                        selectedIds = filters.selectedCampaignIds.orEmpty(),
                        options = catalog.campaigns.map { FilterChipOption(it.campaignId, it.displayLine()) },
                        onDone = { selected ->
                            onFiltersChange(scopePickingFilters(
                                filters.copy(selectedCampaignIds = selected),
                                allowedZoneIds,
                                session.ready,
                            ))
                        },
                    )
                }
            }
        }
    }
}

/**
 * Builds one BulkPickableCity per OPEN row that has a non-blank location code and at least one
 * unassigned product with a non-blank id. A null selectedWarehouseIds applies no warehouse filter.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun List<PickingListAndPickingBatchQueryResponseItem>.bulkPickableCitiesForSelectedWarehouses(
    rows: List<PickingListAndPickingBatchQueryResponseItem>,
    selectedWarehouseIds: Set<String?>?,
): List<BulkPickableCity> {
    val selectedWarehouseIdsList = selectedWarehouseIds?.toList()
    val out = ArrayList<BulkPickableCity>()
    for (list in rows) {
        val location = list.locationCode?.takeIf { it.isNotBlank() } ?: continue
        if (list.status.code != PickingListStatusEnum.OPEN) continue

        val products = list.products.filter { product ->
            product.isUnAssigned &&
                (selectedWarehouseIdsList == null || product.warehouseId in selectedWarehouseIdsList) &&
                product.productId.isNotBlank()
        }
        if (products.isEmpty()) continue

        out.add(
            BulkPickableCity(
                index = out.size,
                locationCode = location,
                products = products.map { p ->
                    BulkPickableLine(
                        materialId = p.productId,
                        materialCode = p.productCode,
                        materialName = p.productName,
                        requiredQty = p.unitQuantityRolledUp,
                        pickingListId = list.pickingListId,
                        pickingBatchId = list.pickingBatchId,
                    )
                },
                locations = list.pickingLocations,
            )
        )
    }
    return out
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun PickingListFilters(
    filters: PickingFilters,
    isProductionTabSelected: Boolean,
    onOpenFilter: (PickingListFilterType) -> Unit,
    onClear: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // On the production tab these chips are shown selected but disabled, so their filters
        // cannot be opened there.
        val multiTypes = listOf(
            PickingListFilterType.SalesOrderType to "Transaction type",
            PickingListFilterType.Customer to "Customer",
        )
        multiTypes.forEach { (type, lbl) ->
            if (!isProductionTabSelected) {
                // The when covers every filter type so it stays exhaustive, although only the two
                // types listed above reach it.
                val isSelected = (
                    when (type) {
                        PickingListFilterType.Zone -> filters.selectedZoneIds
                        PickingListFilterType.Customer -> filters.selectedCustomerIds
                        PickingListFilterType.CampaignId -> filters.selectedCampaignIds
                        PickingListFilterType.SalesOrderType -> filters.selectedSalesOrderTypeIds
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
        // The zone chip is shown on both tabs.
        FilterChip(
            selected = !filters.selectedZoneIds.isNullOrEmpty(),
            onClick = { onOpenFilter(PickingListFilterType.Zone) },
            label = {
                Text(text = "Lambda")
            },
        )
        // The campaign chip appears only on the production tab.
        if (isProductionTabSelected) {
            FilterChip(
                selected = !filters.selectedCampaignIds.isNullOrEmpty(),
                onClick = { onOpenFilter(PickingListFilterType.CampaignId) },
                label = {
                    Text(text = "Lambda")
                },
            )
        }
        TextButton(onClick = onClear) {
            Text(text = "Lambda")
        }
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun FilterSheetMultiselect(
    title: String,
    selectedIds: Set<String>,
    options: List<FilterChipOption>,
    onDone: (Set<String>) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // The draft is seeded once from selectedIds. Toggles stay local until a button publishes them,
    // and dismissing the sheet discards them.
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
            // This button publishes an empty set, which clears this filter. The other button
            // publishes the draft.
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
    // This placeholder also shows while a query runs, because the screen clears rows before each
    // load.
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
        // pickingListId is the item key, so it must be unique across rows; LazyColumn rejects
        // duplicate keys.
        items(rows, key = { it.pickingListId }) { item ->
            PickingListCard(item = item, onStartPicking = onStartPicking)
        }
    }
}

@Composable
private fun PickingListCard(
    item: PickingListAndPickingBatchQueryResponseItem,
    onStartPicking: (
        PickingListAndPickingBatchQueryResponseItem,
        PickingListAndPickingBatchQueryResponseItemZone,
    ) -> Unit,
) {
    // When the description is blank, the status code is shown instead.
    val statusLabel = item.status.description.ifBlank { item.status.code }.uppercase()
    val typeLabel = item.pickingListType.description.ifBlank { item.pickingListType.code }
    // A non-positive timestamp counts as missing and shows a dash. Dates are formatted with the
    // "no" language tag and the device time zone.
    val createdAt = item.createdAtMillis
        .takeIf { it > 0L }
        ?.let { SimpleDateFormat("MMM d, yyyy h:mm a", Locale.forLanguageTag("no")).format(Date(it)) }
        ?: "—"

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFE0E0E0)),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = statusLabel,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF4E4E4E),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFFF1F1F1),
                ) {
                    Text(
                        text = typeLabel,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color(0xFF5E5E5E),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            HorizontalDivider(color = Color(0xFFE9E9E9))

            Column(modifier = Modifier.padding(16.dp)) {
                // Each zone gets its own block, and the list's creation time is repeated in every
                // block.
                item.zones.forEachIndexed { zoneIndex, zone ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = zone.zoneName?.takeIf { it.isNotBlank() } ?: "Zone ${zone.zoneId ?: "?"}",
                            color = Color(0xFF4E4E4E),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = createdAt,
                            color = Color(0xFF939393),
                            style = MaterialTheme.typography.titleMedium,
                        )

                        Spacer(modifier = Modifier.height(10.dp))

                        PickingZoneProgressPillsRow(
                            unassigned = zone.pickingBatchUnassignedCountFromHub,
                            inProgress = zone.pickingBatchInProgressCountFromHub,
                            ended = zone.pickingBatchEndedCountFromHub,
                            modifier = Modifier.fillMaxWidth(),
                            pillHeight = 28.dp,
                        )

                        if (zone.hasEndedPickingBatches()) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = "Lambda",
                                color = Color(0xFF939393),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }

                        Spacer(modifier = Modifier.height(12.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Start is enabled only for zones that pass isAssignable.
                            val canRequest = zone.isAssignable()
                            Button(
                                onClick = { if (canRequest) onStartPicking(item, zone) },
                                enabled = canRequest,
                                shape = RoundedCornerShape(22.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF2BD143),
                                    contentColor = Color.White,
                                    disabledContainerColor = Color(0xFFCFCFCF),
                                    disabledContentColor = Color(0xFF707070),
                                ),
                                modifier = Modifier
                                    .height(44.dp)
                                    .widthIn(min = 190.dp)
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(Color(0xFF2BD143), Color(0xFF14C11E)),
                                        ),
                                        shape = RoundedCornerShape(22.dp),
                                    ),
                            ) {
                                Text(
                                    text = "Lambda",
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            Spacer(modifier = Modifier.weight(1f))

                            // Continue requires no open batches and at least one in progress. For
                            // example, unassigned 0 with inProgress 2 enables it, while unassigned
                            // 1 with inProgress 2 does not.
                            val canContinue = zone.pickingBatchUnassignedCountFromHub == 0 &&
                                zone.pickingBatchInProgressCountFromHub > 0

                            Button(
                                onClick = { if (canContinue) onStartPicking(item, zone) },
                                enabled = canContinue,
                                shape = CircleShape,
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF2BD143),
                                    contentColor = Color.White,
                                    disabledContainerColor = Color(0xFFCFCFCF),
                                    disabledContentColor = Color(0xFF707070),
                                ),
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = "Continue picking",
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        }
                    }

                    // Dividers go only between zones, never after the last one.
                    if (zoneIndex != item.zones.lastIndex) {
                        Spacer(modifier = Modifier.height(8.dp))
                        HorizontalDivider(color = Color(0xFFE9E9E9))
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            }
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

    @Composable
    fun RowScope.Pill(
        label: String,
        count: Int,
        bg: Color,
        fg: Color,
        pillWeight: Float,
        description: String,
    ) {
        // The pill's descendants are merged into one node, so a screen reader announces a single
        // phrase such as "Open picking batches, 3".
        val semanticsDescription = "$description, $count"
        // A transparent pill gets a 1.5dp border in its text colour so its outline stays visible.
        // The Ended pill relies on this.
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

/**
 * True when the zone has at least one unassigned or in-progress batch. Ended batches alone give
 * false.
 */
private fun PickingListAndPickingBatchQueryResponseItemZone.hasAssignedPickingBatch(): Boolean =
    pickingBatchUnassignedCountFromHub > 0 ||
        pickingBatchInProgressCountFromHub > 0
