package no.evvilin.warehouse.screens.counting

import kotlinx.serialization.Serializable

/**
 * Serializable so both ids travel together.
 */
@Serializable
internal data class BinListRoute(
    val taskId: String,
    val warehouseId: String,
)
