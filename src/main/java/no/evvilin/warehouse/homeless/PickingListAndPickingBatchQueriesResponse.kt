/*
 * Pairs the returned query rows with a separately reported total row count.
 */
package no.evvilin.warehouse.homeless

data class PickingListAndPickingBatchQueriesResponse(
    val rows: List<PickingListAndPickingBatchQueryResponseItem>,
    val totalNumRows: Long
)
