/*
 * Orders sales order types by their name with compareValues, which places a null before every
 * non-null value and otherwise uses natural ordering.
 */
package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemSalesOrderType

class ListPickingListsByNameComparator : Comparator<PickingListAndPickingBatchQueryResponseItemSalesOrderType> {
    override fun compare(
        a: PickingListAndPickingBatchQueryResponseItemSalesOrderType,
        b: PickingListAndPickingBatchQueryResponseItemSalesOrderType
    ): Int = compareValues(a.name, b.name)
}
