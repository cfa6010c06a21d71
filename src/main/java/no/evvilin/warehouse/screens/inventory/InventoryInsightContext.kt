/*
 * Identifies a warehouse SKU, optionally narrowed to one bin location.
 */
package no.evvilin.warehouse.screens.inventory

data class InventoryInsightContext(
    val warehouseId: String,
    val skuId: String,
    val binLocationId: String? = null
)
