/*
 * Turns a per-line content-type function into an index-based one by looking up items[index].
 */
package no.evvilin.warehouse.screens.rfidreceipt

internal class CountedLinesContentTypeAt(
    private val contentType: (item: RfidCountedLine) -> Any?,
    private val items: List<RfidCountedLine>,
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int,
    ): Any? = contentType.invoke(items[index])
}
