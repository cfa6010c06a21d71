/*
 * Carries one count task's query result: count, warehouse and assignee details, plus row and bin
 * tallies.
 */
package no.evvilin.warehouse.screens.counting

/**
 * The row counts, flaggedForRecount, assignedUserCode and warehouseType have defaults, so callers
 * may omit them; every other field must be passed.
 */
data class InventoryCountTaskQueryResponseItem(
    val id: String,
    val inventoryCountId: String,
    val inventoryCountNumber: String,
    val countName: String,
    val countStatus: String,
    val warehouseId: String,
    val warehouseName: String,
    val warehouseZoneName: String,
    val taskNumber: String,
    val status: String,
    val assignedUserId: String,
    val assignedUserCode: String = "",
    val assignedUserName: String,
    val pendingBins: Long,
    val createdTime: Long,
    val totalRows: Long = 0,
    val countedRows: Long = 0,
    val pendingRows: Long = 0,
    val flaggedForRecount: Boolean = false,
    val warehouseType: WarehouseType = WarehouseType.NORMAL
)
