/*
 * Optional list filters for count-task queries, each null by default.
 */
package no.evvilin.warehouse.screens.counting

data class InventoryCountTaskQueryCriteria(
    val warehouseId: List<String>? = null,
    val status: List<String>? = null,
    val assignedUserId: List<String>? = null
)
