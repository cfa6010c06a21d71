/*
 * Identifies a count task by id, number and parent count, with progress text.
 */
package no.evvilin.warehouse.screens.counting

data class InventoryCountTaskType(
    val id: String,
    val inventoryCountId: String,
    val taskNumber: String,
    val progress: String
)
