/*
 * Turns a lazy list index into the key of the task held there.
 */
package no.evvilin.warehouse.screens.counting

class CountTaskItemKey(
    private val key: (InventoryCountTaskQueryResponseItem) -> Any,
    private val items: List<InventoryCountTaskQueryResponseItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
