package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem

/**
 * Each handler changes a single filter field and keeps the others as they are.
 */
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

fun pickingRowsForWarehouses(
    rows: List<PickingListAndPickingBatchQueryResponseItem>,
    warehouseIds: Set<String>,
): List<PickingListAndPickingBatchQueryResponseItem> {
    // Keeps rows that touch at least one given warehouse, then trims each kept row's zones to
    // those warehouses. An empty warehouseIds set yields an empty list.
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
    val allZoneIds = zones.map { zone -> zone.zoneId }.toSet()
    val scopedSelection = selectedZoneIds.intersect(allZoneIds)
    // Example: selected {A, X} with catalog {A, B} queries [A], while selected {X} queries [A, B].
    // An empty catalog queries nothing.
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
    // Applied only when the catalog is ready, because intersecting with a not-yet-loaded, empty
    // zone set would wipe the user's selection.
    filters.copy(selectedZoneIds = filters.selectedZoneIds.intersect(warehouseZoneIds))
} else {
    filters
}

/**
 * Returns a new set with id added if absent or removed if present. The receiver is left unchanged.
 */
fun Set<String>.toggle(id: String): Set<String> = if (id in this) minus(id) else plus(id)

@Composable
private fun PickingListFilters(
    activeFilters: PickingFilters,
    production: Boolean,
    onFilterClicked: (PickingListFilterType) -> Unit,
    onReset: () -> Unit,
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        pickingListFiltersRow(production, activeFilters, onFilterClicked, onReset, this)
    }
}
