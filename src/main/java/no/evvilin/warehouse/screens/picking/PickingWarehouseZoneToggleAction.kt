/*
 * On invoke, passes zone.zoneId to onToggle only if isSelectable was true when the action was
 * built; otherwise it does nothing.
 */
package no.evvilin.warehouse.screens.picking

internal class PickingWarehouseZoneToggleAction(
    private val isSelectable: Boolean,
    private val onToggle: (String) -> Unit,
    private val zone: WarehouseZoneFilterOption
) : () -> Unit {
    override fun invoke() {
        if (isSelectable) onToggle(zone.zoneId)
    }
}
