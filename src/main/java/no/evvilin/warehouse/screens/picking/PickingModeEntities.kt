package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListLineEntity

/**
 * A key that is present may still map to a null line.
 */
data class PickingModeEntities(
    val assignedPickingListLineById: Map<String, PickingListLineEntity?> = emptyMap(),
)
