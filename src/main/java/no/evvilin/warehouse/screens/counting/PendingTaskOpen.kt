package no.evvilin.warehouse.screens.counting

/**
 * All four fields are required and have no defaults.
 */
internal data class PendingTaskOpen(
    val taskId: String,
    val warehouseId: String,
    val warehouseName: String,
    val warehouseType: WarehouseType
)
