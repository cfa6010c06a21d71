package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListLineEntityExtended

/**
 * A key that is present may still map to a null line.
 */
data class PickingModeExtendedData(
    val assignedPickingListLineById: Map<String, PickingListLineEntityExtended?> = emptyMap(),
)
