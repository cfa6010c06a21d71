package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

/**
 * placedQuantity may be null.
 */
data class PlacedLineEntityDto(
    val placedQuantity: BigDecimal?
)
