/*
 * Carries a line id, its quantity to place and an optional placed quantity.
 */
package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

data class PlacementOrderLineDto(
    val id: String,
    val quantityToPlace: BigDecimal,
    val placedQuantity: BigDecimal?,
)
