/*
 * Maps a lazy-list index to a content type by applying contentType to the row at that index.
 */
package no.evvilin.warehouse.screens.counting

internal class BinListContentTypeLambda(
    private val contentType: (BinListRow) -> Any?,
    private val items: List<BinListRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
