/*
 * Turns a per-entry content-type function into an index-based one by looking up items[index].
 */
package no.evvilin.warehouse.screens.rfidreceipt

internal class RemainingEntriesContentTypeAt(
    private val contentType: (item: RfidRemainingEntry) -> Any?,
    private val items: List<RfidRemainingEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
