/*
 * Turns a per-row content-type function into an index lookup over a fixed row list.
 */
package no.evvilin.warehouse.screens.placement

private class BinRowContentTypeLookup(
    private val contentType: (PlacementBinRow) -> Any?,
    private val items: List<PlacementBinRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
