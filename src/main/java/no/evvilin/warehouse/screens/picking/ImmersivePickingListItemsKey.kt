/*
 * Adapts a two-argument key function to the one-argument form, passing it the index and the line
 * at that index.
 */
package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListLineEntity

class ImmersivePickingListItemsKey(
    private val key: (Int, Any) -> Any,
    private val items: List<PickingListLineEntity>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
