/*
 * Serializable route whose only argument is the order identifier, held as a string.
 */
package no.evvilin.warehouse.screens.placement

import kotlinx.serialization.Serializable

@Serializable
data class PlacementOrderOverviewRoute(
    val orderId: String
)
