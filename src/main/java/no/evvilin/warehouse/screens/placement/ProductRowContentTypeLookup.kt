/*
 * Turns a per-row content-type function into an index lookup over a fixed product row list.
 */
package no.evvilin.warehouse.screens.placement

private class ProductRowContentTypeLookup(
    private val contentType: (PlacementProductRow) -> Any?,
    private val items: List<PlacementProductRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
