/*
 * Returns the result of key for the item at a given index.
 */
package no.evvilin.warehouse.screens.picking

class PickingWarehouseItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
