/*
 * Maps an index to the non-null key of items[index] using the given per-line key function.
 */
package no.evvilin.warehouse.screens.rfidreceipt

internal class CountedLinesKeyAt(
    private val key: (item: RfidCountedLine) -> Any,
    private val items: List<RfidCountedLine>,
) : Function1<Int, Any> {
    override fun invoke(
        index: Int,
    ): Any = key.invoke(items[index])
}
