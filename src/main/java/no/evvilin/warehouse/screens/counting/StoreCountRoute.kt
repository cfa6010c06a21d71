/*
 * Serializable data class carrying a task ID plus a warehouse's ID and name.
 */
package no.evvilin.warehouse.screens.counting

import kotlinx.serialization.Serializable

@Serializable
internal data class StoreCountRoute(
    val taskId: String,
    val warehouseId: String,
    val warehouseName: String
)
