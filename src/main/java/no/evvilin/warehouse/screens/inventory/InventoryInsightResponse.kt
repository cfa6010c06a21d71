/*
 * Bundles a product's warehouse and on-hand quantity with bin and transaction lists, whose
 * transactions nest movements, plus a hasMore flag.
 */
package no.evvilin.warehouse.screens.inventory

import java.math.BigDecimal

data class InventoryInsightResponse(
    val warehouseName: String,
    val skuNumber: String,
    val productName: String,
    val uomCode: String,
    val quantityOnHand: BigDecimal,
    val bins: List<InventoryInsightBin>,
    val transactions: List<InventoryInsightTransaction>,
    val hasMore: Boolean,
)
