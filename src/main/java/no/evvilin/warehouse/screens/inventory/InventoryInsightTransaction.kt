/*
 * Holds one transaction's identifiers, type, Long time and separate BigDecimal in and out
 * quantities, with its per-line movements.
 */
package no.evvilin.warehouse.screens.inventory

import java.math.BigDecimal

data class InventoryInsightTransaction(
    val id: String,
    val documentId: String,
    val transactionType: String,
    val transactionNumber: String,
    val transactionTime: Long,
    val quantityIn: BigDecimal,
    val quantityOut: BigDecimal,
    val movements: List<InventoryInsightMovement>,
)
