/*
 * Read-only value pairing a product's quantity still to place with its placed quantity and bin
 * status.
 */
package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

data class PlacementProductRow(
    val skuNumber: String,
    val productName: String,
    val binCount: Int,
    val quantityToPlace: BigDecimal,
    val placedQuantity: BigDecimal,
    val status: PlacementBinStatus,
)
