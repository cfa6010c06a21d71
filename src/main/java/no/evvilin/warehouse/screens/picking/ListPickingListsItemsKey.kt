/*
 * Adapts a two-argument key function to the one-argument form, passing it the index and the item
 * at that index.
 */
package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem

class ListPickingListsItemsKey(
    private val key: (Int, Any) -> Any,
    private val items: List<PickingListAndPickingBatchQueryResponseItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
