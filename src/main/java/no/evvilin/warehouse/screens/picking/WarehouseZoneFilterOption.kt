/*
 * Pairs a warehouse zone's id and name with its warehouse's id and name.
 */
package no.evvilin.warehouse.screens.picking

data class WarehouseZoneFilterOption(
    val zoneId: String,
    val zoneName: String,
    val warehouseId: String,
    val warehouseName: String,
)
