/*
 * A content-type function that ignores its argument and always returns null.
 */
package no.evvilin.warehouse.screens.picking

object FilterOptionsNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
