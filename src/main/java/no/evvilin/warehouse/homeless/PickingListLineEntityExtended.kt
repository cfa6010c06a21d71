/*
 * Holds one picking-list line together with its bin, zone, sales order, SKU, product, size, unit,
 * customer, company and optional production-order details as one immutable value.
 */
package no.evvilin.warehouse.homeless

/**
 * Callers may leave out the line type, which then becomes "INVENTORY_TRACKED", and both
 * production-order fields, which then become null. As a data class, equals, hashCode and copy
 * cover every constructor property, so two lines are equal only when all fields match.
 */
data class PickingListLineEntityExtended(
    val pickingListNumber: String,
    val pickingListLineType: String = "INVENTORY_TRACKED",
    val binLocationName: String?,
    val warehouseZoneId: String?,
    val warehouseZoneName: String?,
    val warehouseZoneType: WarehouseZoneType?,
    val salesOrderId: String?,
    val salesOrderNumber: String?,
    val salesOrderTypeId: String?,
    val salesOrderTypeName: String?,
    val skuId: String,
    val skuNumber: String,
    val productId: String,
    val productName: String,
    val productColorId: String?,
    val productColorName: String?,
    val sizeId: String?,
    val sizeName: String?,
    val unitOfMeasureId: String,
    val unitOfMeasureCode: String,
    val unitOfMeasureName: String,
    val customerId: String?,
    val customerName: String?,
    val customerNumber: String?,
    val companyId: String,
    val companyName: String,
    val companyNumber: String,
    val sortFactor: Long,
    val barcode: String?,
    val productionOrderId: String? = null,
    val productionOrderNumber: String? = null
)
