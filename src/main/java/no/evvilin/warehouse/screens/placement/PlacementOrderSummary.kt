/*
 * Carries totals for a placement order: row count, quantities to place, placed and pending, and an
 * all-placed flag.
 */
package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

data class PlacementOrderSummary(
    val totalRows: Int,
    val quantityToPlace: BigDecimal,
    val placedQty: BigDecimal,
    val pendingQty: BigDecimal,
    val allPlaced: Boolean
)
