/*
 * Wraps placement order line rows in a single entities list.
 */
package no.evvilin.warehouse.screens.placement

data class PlacementOrderLinesResponseDto(
    val entities: List<PlacementOrderLineRowDto>
)
