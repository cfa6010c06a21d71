/*
 * Summarizes placement for one bin location: its zone, SKU count, quantity-to-place and placed
 * totals, and a status.
 */
package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

data class PlacementBinRow(
    val binLocationName: String,
    val warehouseZoneName: String,
    val skuCount: Int,
    val singleSkuNumber: String?,
    val quantityToPlaceTotal: BigDecimal,
    val placedQtyTotal: BigDecimal,
    val status: PlacementBinStatus
)
