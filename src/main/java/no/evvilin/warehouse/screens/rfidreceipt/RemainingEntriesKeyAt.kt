/*
 * Maps an index to the non-null key of items[index] using the given per-entry key function.
 */
package no.evvilin.warehouse.screens.rfidreceipt

internal class RemainingEntriesKeyAt(
    private val key: (item: RfidRemainingEntry) -> Any,
    private val items: List<RfidRemainingEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
