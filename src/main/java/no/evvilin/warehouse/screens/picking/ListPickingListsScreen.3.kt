package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R
import no.evvilin.warehouse.WarehouseSession
import no.evvilin.warehouse.homeless.SBAuthMachinery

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
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().imePadding().padding(16.dp)) {

        // The customer filter does not use the shared options, so only the other types show the
        // load error or spinner. An error takes precedence over loading.
        if (type != PickingListFilterType.CUSTOMER && saOptionsLoadError.value != null) {
            Text(saOptionsLoadError.value!!, color = MaterialTheme.colorScheme.error)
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
                        machinery = machinery,
                        selectedIds = filters.selectedCustomerIds,
                        onToggle = { id -> onCustomerToggled(onFiltersChanged, filters, id) },
                        onClear = { onCustomersCleared(onFiltersChanged, filters) },
                    )
                }
                PickingListFilterType.ORDER_TYPE -> {
                    val title = stringResource(R.string.filter_order_type_title)
                    // Sorting on the lowercased name keeps the order case-insensitive, e.g. "bulk"
                    // before "Express".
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
                    // A null campaign list is treated like an empty one.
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
                    // Without a selected warehouse, the warehouse of the first listed zone that is
                    // already selected gives the context. The result is null if neither exists.
                    val zoneContextWarehouseId = session.selectedWarehouseId
                        ?: zones.firstOrNull { it.zoneId in zoneFilters.selectedZoneIds }?.warehouseId
                    // Only zones in availableZoneIds are offered, but selectedZoneIds is passed
                    // unfiltered, so a selected zone can be absent from the options.
                    val filteredZoneOptions = zones.filter { it.zoneId in availableZoneIds }
                    PickingWarehouseZoneFilter(
                        zones = filteredZoneOptions,
                        selectedZoneIds = zoneFilters.selectedZoneIds,
                        zoneContextWarehouseId = zoneContextWarehouseId,
                        onToggle = { id -> onZoneToggled(onFiltersChanged, filters, id) },
                        onClear = { onZonesCleared(onFiltersChanged, filters) },
                    )
                }
            }
        }
    }
}

private fun onCustomerToggled(
    onFiltersChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
    customerId: String,
) {
    // Toggling adds the id if absent and removes it if present. copy leaves the other filter
    // selections unchanged.
    onFiltersChanged(
        filters.copy(selectedCustomerIds = filters.selectedCustomerIds.toggle(customerId))
    )
}

private fun onCustomersCleared(
    onFiltersChanged: (PickingFilters) -> Unit,
    filters: PickingFilters,
) {
    // Only the customer selection is cleared; the other filters stay.
    onFiltersChanged(filters.copy(selectedCustomerIds = emptySet()))
}
