package no.evvilin.warehouse.screens.counting

/** Counting task rows plus the total number of rows. */
data class InventoryCountTaskQueriesResponse(
    val rows: List<InventoryCountTaskQueryResponseItem>,
    val totalNumRows: Long,
)
