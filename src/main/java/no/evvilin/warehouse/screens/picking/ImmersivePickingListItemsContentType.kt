/*
 * Gives a lazy list the content type of each picking list line, and every index maps to null.
 */
package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListLineEntity

class ImmersivePickingListItemsContentType(
    private val items: List<PickingListLineEntity>
) : Function1<Int, Any?> {
    // The items carry no content type.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here before null is returned.
        items[index]
        return null
    }
}
