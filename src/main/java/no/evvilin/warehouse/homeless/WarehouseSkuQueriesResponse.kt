/*
 * A list of SKU query items with a separate total row count.
 */
package no.evvilin.warehouse.homeless

data class WarehouseSkuQueriesResponse(
    val skus: List<WarehouseSkuQueryResponseItem>,
    val totalNumRows: Long,
)
