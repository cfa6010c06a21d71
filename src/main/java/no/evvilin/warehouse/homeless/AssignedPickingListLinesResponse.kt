package no.evvilin.warehouse.homeless

/**
 * Response holding the assigned picking list lines.
 */
data class AssignedPickingListLinesResponse(
    val pickingListLines: List<AssignedPickingListLineResponseItem>
)
