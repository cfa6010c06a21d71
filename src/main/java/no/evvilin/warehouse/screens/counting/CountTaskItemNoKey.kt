/*
 * Key function that returns null for every item, whatever its value.
 */
package no.evvilin.warehouse.screens.counting

object CountTaskItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
