/*
 * Holds one picking query response row, marked by its type as a picking list or a picking batch.
 * Warehouses, customers, sales orders and zones are lists, so one row can refer to several of
 * each. The nullable fields default to null and may be omitted. Only the warehouse summary is
 * derived.
 */
package no.evvilin.warehouse.homeless

import java.math.BigDecimal

/**
 * A picking list or picking batch entry from a query response; [transactionType] tells which one it is.
 */
data class PickingListAndPickingBatchQueryResponseItem(
    val id: String,
    val number: String,
    val transactionType: PickingListAndPickingBatchQueryResponseItemType,
    val warehouseIds: List<String>,
    val warehouseNames: List<String>,
    val warehouseZoneNames: List<String>,
    val companyNames: List<String>,
    val customerIds: List<String>,
    val customers: List<PickingListAndPickingBatchQueryResponseItemCustomer>,
    val customerName: String? = null,
    val customerNumber: String? = null,
    val salesOrderTypeIds: List<String>,
    val salesOrderTypes: List<PickingListAndPickingBatchQueryResponseItemSalesOrderType>,
    val salesOrderTypeNames: List<String>,
    val salesOrderNumbers: List<String>,
    val linesToPick: BigDecimal,
    val quantityToPick: BigDecimal,
    val zones: List<PickingListAndPickingBatchQueryResponseItemZone>,
    val modifiedTime: Long,
    val modifiedBy: String,
    val campaignCodes: List<String>? = null,
    val productionOrderNumbers: List<String>? = null
) {
    /**
     * Recomputed on each read by dropping repeated names in first-seen order and joining with ",
     * ". For example, ["A", "B", "A"] gives "A, B".
     */
    val warehouseNameSummary: String
        get() = warehouseNames.distinct().joinToString(", ")
}
