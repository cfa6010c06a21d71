package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListLineEntity

/**
 * The assigned lines by their id.
 */
data class PickingModeEntities(
    val assignedPickingListLineById: Map<String, PickingListLineEntity> = emptyMap(),
)
