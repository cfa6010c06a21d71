package no.evvilin.warehouse.screens.counting

import kotlinx.serialization.Serializable

/**
 * Serializable so both ids travel together; private, so only code in this file can use it.
 */
@Serializable
private data class BinListRoute(
    val taskId: String,
    val warehouseId: String,
)
