package no.evvilin.warehouse.screens.counting

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes its three IDs.
 */
@Serializable
internal data class SkuListRoute(
    val taskId: String,
    val warehouseId: String,
    val binLocationId: String,
)
