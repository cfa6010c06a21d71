/*
 * Holds one placement order row from a query result. Both quantities may be null, and totalRows
 * and zoneName are null when omitted.
 */
package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

data class PlacementOrderQueryResponseItem(
    val id: String,
    val placementOrderNumber: String,
    val placementOrderStatus: String,
    val warehouseId: String,
    val warehouseName: String,
    val quantityToPlace: BigDecimal?,
    val placedQuantity: BigDecimal?,
    val createdDate: String,
    val createdBy: String,
    val totalRows: Long? = null,
    val zoneName: String? = null
)
