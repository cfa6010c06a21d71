/*
 * Holds optional filter lists for picking list and picking batch queries, with every field
 * defaulting to null when not given.
 */
package no.evvilin.warehouse.homeless

data class PickingListAndPickingBatchQueryCriteria(
    val id: List<String>? = null,
    val type: List<PickingListAndPickingBatchQueryResponseItemType>? = null,
    val warehouseZoneId: List<String>? = null,
    val customerId: List<String>? = null,
    val salesOrderTypeId: List<String>? = null,
    val campaignId: List<String>? = null
)
