/*
 * Builds a sample picking-list or batch response item for previews, combining a few
 * caller-supplied values with constant warehouse, company, sales order, count, version and tenant
 * values.
 */
package no.evvilin.warehouse.screens.picking

import java.math.BigDecimal
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemCustomer
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemSalesOrderType
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemType
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemZone

/**
 * Derives the list fields from the arguments: zoneNames follows the order of zones, and each sales
 * order type gets a positional id, so the names ["Retail", "Web"] give ids "type-1" and "type-2"
 * in both salesOrderTypeIds and salesOrderTypes.
 */
private fun previewPickingListBatchItem(
    id: String,
    number: String,
    type: PickingListAndPickingBatchQueryResponseItemType,
    customerName: String?,
    customerNumber: String?,
    salesOrderTypeNames: List<String>,
    zones: List<PickingListAndPickingBatchQueryResponseItemZone>
): PickingListAndPickingBatchQueryResponseItem {
    // A null customerName leaves customerIds and customers empty, but customerNumber is still
    // copied as given, so a number can appear with no customer entry.
    return PickingListAndPickingBatchQueryResponseItem(
        id = id,
        number = number,
        type = type,
        warehouseIds = listOf("wh-1"),
        warehouseNames = listOf("Oslo"),
        zoneNames = zones.map { it.name },
        companyIds = listOf("ExampleCo"),
        customerIds = if (customerName == null) emptyList() else listOf("cust-1"),
        customers = if (customerName == null) emptyList() else listOf(
            PickingListAndPickingBatchQueryResponseItemCustomer(id = "cust-1", name = customerName, number = customerNumber)
        ),
        customerName = customerName,
        customerNumber = customerNumber,
        salesOrderTypeIds = salesOrderTypeNames.mapIndexed { index, _ -> "type-${index + 1}" },
        salesOrderTypes = salesOrderTypeNames.mapIndexed { index, name ->
            PickingListAndPickingBatchQueryResponseItemSalesOrderType(id = "type-${index + 1}", name = name)
        },
        salesOrderTypeNames = salesOrderTypeNames,
        salesOrderNumbers = listOf("SO-1001", "SO-1002"),
        numberOfPickingLines = BigDecimal("11"),
        numberOfPickingLocations = BigDecimal("23"),
        zones = zones,
        version = 0L,
        tenantKey = "preview"
    )
}
