package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

/**
 * Private, so only this file can use it; placedQuantity may be null.
 */
private data class PlacedLineEntityDto(
    val placedQuantity: BigDecimal?
)
