/*
 * Marks a query response row as picking list or picking batch.
 */
package no.evvilin.warehouse.homeless

enum class PickingListAndPickingBatchQueryResponseItemType {
    PICKING_LIST,
    PICKING_BATCH
}
