/*
 * Pairs one bin location, named with its zone, with an exact on-hand quantity.
 */
package no.evvilin.warehouse.screens.inventory

import java.math.BigDecimal

data class InventoryInsightBin(
    val binLocationId: String,
    val binLocationName: String,
    val zoneName: String,
    val quantityOnHand: BigDecimal
)
