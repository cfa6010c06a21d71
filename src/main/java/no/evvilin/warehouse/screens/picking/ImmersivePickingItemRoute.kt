/*
 * Serializable route value that carries the id of one picking line.
 */
package no.evvilin.warehouse.screens.picking

import kotlinx.serialization.Serializable

@Serializable

data class ImmersivePickingItemRoute(val lineId: String)
