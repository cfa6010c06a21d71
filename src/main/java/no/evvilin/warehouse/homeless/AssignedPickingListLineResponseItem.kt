package no.evvilin.warehouse.homeless

/**
 * Represents one line of the assigned picking list lines response.
 */
data class AssignedPickingListLineResponseItem(
    val entity: PickingListLineEntity,
    val extended: PickingListLineEntityExtended
)
