/*
 * Gives a lazy list the content type of each picking list or batch item, and every index maps to
 * null.
 */
package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem

class ListPickingListsItemsContentType(
    private val items: List<PickingListAndPickingBatchQueryResponseItem>
) : Function1<Int, Any?> {
    // The items carry no content type.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here before null is returned.
        items[index]
        return null
    }
}
