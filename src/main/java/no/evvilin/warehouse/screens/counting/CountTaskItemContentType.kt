/*
 * Maps a lazy list index to the content type of the task at that position.
 */
package no.evvilin.warehouse.screens.counting

class CountTaskItemContentType(
    private val contentType: (InventoryCountTaskQueryResponseItem) -> Any?,
    private val items: List<InventoryCountTaskQueryResponseItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
