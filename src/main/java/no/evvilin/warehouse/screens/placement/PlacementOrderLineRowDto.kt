/*
 * Pairs one placement order line with its extended descriptive fields.
 */
package no.evvilin.warehouse.screens.placement

data class PlacementOrderLineRowDto(
    val placementOrderLine: PlacementOrderLineDto,
    val extended: PlacementOrderLineExtendedDto
)
