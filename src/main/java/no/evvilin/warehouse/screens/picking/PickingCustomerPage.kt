/*
 * Pairs one page of customer rows with a total row count held as a Long.
 */
package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemCustomer

data class PickingCustomerPage(
    val rows: List<PickingListAndPickingBatchQueryResponseItemCustomer>,
    val totalNumRows: Long,
)
