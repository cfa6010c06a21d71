/*
 * Bundles an order id, a view mode and a selection key as a kotlinx-serializable value.
 */
package no.evvilin.warehouse.screens.placement

import kotlinx.serialization.Serializable

@Serializable
data class PlacementLineListRoute(
    val orderId: String,
    val mode: PlacementViewMode,
    val selectionKey: String,
)
