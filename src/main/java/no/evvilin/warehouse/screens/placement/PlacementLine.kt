/*
 * Holds one placement line's product details, quantity to place, nullable placed quantity,
 * proposed bin and zone as immutable values.
 */
package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

/**
 * Data class equality compares all twelve fields, so lines sharing an id but differing in quantity
 * are unequal.
 */
data class PlacementLine(
    val id: String,
    val skuNumber: String,
    val productName: String,
    val productColorName: String?,
    val sizeCode: String?,
    val barcode: String?,
    val uomCode: String,
    val quantityToPlace: BigDecimal,
    val placedQuantity: BigDecimal?,
    val proposedBinLocationName: String,
    val pickingWarehouseZoneName: String,
    val binSkuPolicy: String
)
