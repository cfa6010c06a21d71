package no.evvilin.warehouse.screens.picking

/**
 * Each set defaults to empty; equality compares all four by content.
 */
data class PickingFilters(
    val selectedZoneIds: Set<String> = emptySet(),
    val selectedCustomerIds: Set<String> = emptySet(),
    val selectedSalesOrderTypeIds: Set<String> = emptySet(),
    val selectedCampaignIds: Set<String> = emptySet()
)
