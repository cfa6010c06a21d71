/*
 * One SKU result; product name and barcode may be null.
 */
package no.evvilin.warehouse.homeless

data class WarehouseSkuQueryResponseItem(
    val skuId: String,
    val skuNumber: String,
    val productName: String?,
    val barcode: String?,
)
