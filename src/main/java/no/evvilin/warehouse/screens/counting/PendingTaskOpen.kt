package no.evvilin.warehouse.screens.counting

/**
 * Visible only within this file. All four fields are required and have no defaults.
 */
private data class PendingTaskOpen(
    val taskId: String,
    val warehouseId: String,
    val warehouseName: String,
    val warehouseType: WarehouseType
)
