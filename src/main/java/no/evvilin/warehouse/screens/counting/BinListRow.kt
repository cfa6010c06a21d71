package no.evvilin.warehouse.screens.counting

import java.math.BigDecimal

/**
 * UI model for one entry on the bin list screen.
 */
data class BinListRow(
    val taskBinId: String,
    val binLocationId: String,
    val binLocationName: String,
    val warehouseZoneName: String,
    val status: String,
    val skuCount: Int,
    val countedSkuCount: Int,
    val singleSkuNumber: String?,
    val hasFlaggedLines: Boolean,
    val recountPending: Boolean,
    val countedQtyTotal: BigDecimal?,
)
