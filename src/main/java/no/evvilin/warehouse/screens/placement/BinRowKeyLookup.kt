/*
 * Turns a per-row key function into an index lookup; an out-of-range index throws from the list.
 */
package no.evvilin.warehouse.screens.placement

private class BinRowKeyLookup(
    private val key: (PlacementBinRow) -> Any,
    private val items: List<PlacementBinRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
