/*
 * Holds a list of order query rows together with a total row count stored as a Long.
 */
package no.evvilin.warehouse.screens.placement

data class PlacementOrderQueriesResponse(
    val rows: List<PlacementOrderQueryResponseItem>,
    val totalNumRows: Long
)
