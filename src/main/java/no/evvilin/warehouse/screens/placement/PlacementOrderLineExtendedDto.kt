/*
 * Carries descriptive fields for one placement order line; only color, size and barcode may be
 * null.
 */
package no.evvilin.warehouse.screens.placement

data class PlacementOrderLineExtendedDto(
    val skuNumber: String,
    val productName: String,
    val productColorName: String?,
    val sizeCode: String?,
    val barcode: String?,
    val uomCode: String,
    val proposedBinLocationName: String,
    val pickingWarehouseZoneName: String,
    val binSkuPolicy: String
)
