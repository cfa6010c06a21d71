/*
 * Content-type function that gives null for every remaining entry.
 */
package no.evvilin.warehouse.screens.rfidreceipt

internal object RemainingEntriesNoContentType :
    Function1<RfidRemainingEntry, Nothing?> {
    override fun invoke(item: RfidRemainingEntry): Nothing? = null
}
