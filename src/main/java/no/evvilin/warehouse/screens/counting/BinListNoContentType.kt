/*
 * Content-type function that returns null for every item.
 */
package no.evvilin.warehouse.screens.counting

internal object BinListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
