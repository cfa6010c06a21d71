/*
 * Applies contentType to the item at a given index in items.
 */
package no.evvilin.warehouse.screens.picking

class PickingWarehouseItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
