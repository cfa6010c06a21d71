package no.evvilin.warehouse.screens.counting

import kotlinx.serialization.Serializable

/**
 * Private, so only this file can use it; kotlinx.serialization encodes its three IDs.
 */
@Serializable
private data class SkuListRoute(
    val taskId: String,
    val warehouseId: String,
    val binLocationId: String,
)
