/*
 * Data class pairing a line's BigDecimal quantity with nullable bin, zone and transactionBy
 * fields.
 */
package no.evvilin.warehouse.screens.inventory

import java.math.BigDecimal

data class InventoryInsightMovement(
    val lineId: String,
    val binLocationId: String?,
    val binLocationName: String?,
    val zoneName: String?,
    val quantity: BigDecimal,
    val transactionBy: String?,
)
