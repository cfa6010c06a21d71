package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListLineEntityExtended

/**
 * The extended data of the assigned lines by their id.
 */
data class PickingModeExtendedData(
    val assignedPickingListLineById: Map<String, PickingListLineEntityExtended> = emptyMap(),
)
