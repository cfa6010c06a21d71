/*
 * Maps a lazy-list index to a key by applying key to the row at that index.
 */
package no.evvilin.warehouse.screens.counting

internal class BinListKeyLambda(
    private val key: (BinListRow) -> Any,
    private val items: List<BinListRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
