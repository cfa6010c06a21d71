/*
 * Customer reference by id and name; the number may be null.
 */
package no.evvilin.warehouse.homeless

data class PickingListAndPickingBatchQueryResponseItemCustomer(val id: String, val name: String, val number: String? = null)
