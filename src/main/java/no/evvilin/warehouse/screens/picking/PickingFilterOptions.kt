/*
 * Bundles the choices available to picking filters; order types and zones default to empty lists,
 * but campaigns default to null rather than empty.
 */
package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemSalesOrderType

data class PickingFilterOptions(
    val salesOrderTypes: List<PickingListAndPickingBatchQueryResponseItemSalesOrderType> = emptyList(),
    val zones: List<WarehouseZoneFilterOption> = emptyList(),
    val campaigns: List<PickingCampaignFilterOption>? = null,
)
