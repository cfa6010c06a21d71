/*
 * Holds the quantity a placement reports as placed, never null.
 */
package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

data class PlaceLineResult(
    val placedQuantity: BigDecimal
)
