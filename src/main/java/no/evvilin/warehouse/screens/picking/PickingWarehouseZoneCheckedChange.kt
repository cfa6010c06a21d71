/*
 * Adapts a no-argument toggle into a Boolean callback, ignoring the Boolean it receives.
 */
package no.evvilin.warehouse.screens.picking

internal class PickingWarehouseZoneCheckedChange(
    private val toggle: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = toggle()
}
