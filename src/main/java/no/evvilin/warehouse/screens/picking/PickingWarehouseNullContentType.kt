/*
 * A content-type function that ignores its argument; invoke always returns null.
 */
package no.evvilin.warehouse.screens.picking

object PickingWarehouseNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
