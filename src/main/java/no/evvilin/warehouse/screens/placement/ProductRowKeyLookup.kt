/*
 * Turns a per-row key function into an index lookup; an out-of-range index throws from the list.
 */
package no.evvilin.warehouse.screens.placement

private class ProductRowKeyLookup(
    private val key: (PlacementProductRow) -> Any,
    private val items: List<PlacementProductRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
