/*
 * Groups an item id, a zone id and a transaction type into one value with data-class equality.
 */
package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemType

data class PendingPickingAssignment(
    val itemId: String,
    val zoneId: String,
    val transactionType: PickingListAndPickingBatchQueryResponseItemType
)
