package no.evvilin.warehouse.screens.counting

import java.math.BigDecimal

/**
 * Blind counted-entry line: holds the number the operator entered, with no
 * system quantity or variance. recountHistory holds prior recount attempts,
 * if any.
 */
data class InventoryCountTaskBlindLine(
    val id: String,
    val binLocationId: String,
    val skuId: String,
    val skuNumber: String?,
    val skuBarcode: String?,
    val productName: String?,
    val countedQuantity: BigDecimal?,
    val isUnexpected: Boolean,
    val flaggedForRecount: Boolean,
    val note: String?,
    val recountHistory: List<InventoryCountTaskBlindLineRecount>?,
)
