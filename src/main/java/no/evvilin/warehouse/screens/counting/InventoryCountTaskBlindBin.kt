package no.evvilin.warehouse.screens.counting

/**
 * Read-only projection of one bin for blind counting. Has no quantity fields.
 */
data class InventoryCountTaskBlindBin(
    val id: String,
    val binLocationId: String,
    val status: String,
    val binLocationName: String,
    val warehouseZoneName: String = "",
    val skuPolicy: String = "",
)
