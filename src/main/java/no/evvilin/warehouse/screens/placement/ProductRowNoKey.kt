/*
 * Returns null for any input, so no key value is ever produced.
 */
package no.evvilin.warehouse.screens.placement

private object ProductRowNoKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
