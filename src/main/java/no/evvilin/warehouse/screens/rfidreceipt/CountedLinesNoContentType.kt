/*
 * Content-type function that gives null for every counted line.
 */
package no.evvilin.warehouse.screens.rfidreceipt

internal object CountedLinesNoContentType :
    Function1<RfidCountedLine, Nothing?> {
    override fun invoke(
        item: RfidCountedLine,
    ): Nothing? = null
}
