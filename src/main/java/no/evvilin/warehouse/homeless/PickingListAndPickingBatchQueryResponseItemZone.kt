/*
 * Holds one warehouse zone's picking workload in a query response: line and quantity totals,
 * unassigned counts, assignability and an optional display color.
 */
package no.evvilin.warehouse.homeless

import java.math.BigDecimal

data class PickingListAndPickingBatchQueryResponseItemZone(
    val id: String,
    val name: String,
    val warehouseId: String,
    val warehouseName: String,
    val linesToPick: Long,
    val quantityToPick: BigDecimal,
    val unassignedPickingLists: Long,
    val unassignedLinesToPick: Long,
    val isAssignable: Boolean,
    val colorHex: String? = null
)
