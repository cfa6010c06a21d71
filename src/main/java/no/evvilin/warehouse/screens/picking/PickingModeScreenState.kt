/*
 * Holds picking mode screen state, which starts out loading, with no pending assignment and empty
 * line maps.
 */
package no.evvilin.warehouse.screens.picking

data class PickingModeScreenState(
    val isLoading: Boolean = true,
    val pendingAssignment: PendingPickingAssignment? = null,
    val entities: PickingModeEntities = PickingModeEntities(),
    val extendedData: PickingModeExtendedData = PickingModeExtendedData(),
)
