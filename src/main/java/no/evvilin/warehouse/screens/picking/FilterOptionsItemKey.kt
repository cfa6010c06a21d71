/*
 * Maps a list index to a string key by applying key to the item at that index.
 */
package no.evvilin.warehouse.screens.picking

class FilterOptionsItemKey(
    private val key: (PickingFilterOption) -> String,
    private val items: List<PickingFilterOption>
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
