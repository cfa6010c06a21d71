package no.evvilin.warehouse.homeless

data class PickingListAndPickingBatchQueryResponseItemSalesOrderType(val id: String, val name: String)
