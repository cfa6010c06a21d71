/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package no.evvilin.warehouse.screens.picking

class FilterOptionsItemContentType(
    private val contentType: (PickingFilterOption) -> Any?,
    private val items: List<PickingFilterOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
