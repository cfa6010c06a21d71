/*
 * Holds one picking-list line with its source order line, location and quantities.
 */
package no.evvilin.warehouse.homeless

import java.math.BigDecimal

data class PickingListLineEntity(
    val id: String,
    val pickingListId: String,
    val salesOrderLineId: String?,
    val binLocationId: String?,
    val warehouseZoneId: String?,
    val warehouseId: String,
    val quantityToPick: BigDecimal,
    val pickedQuantity: BigDecimal?,
    val unitCost: BigDecimal
) {
    /**
     * This fixed tag sits outside the constructor, so equals and copy ignore it.
     */
    val type: String
        get() = "picking_list_line"
}
