/*
 * Closed set of four scan outcomes; only SelectLine carries data, a line id.
 */
package no.evvilin.warehouse.screens.placement

sealed class PlacementDetailScanRoute {
    data class SelectLine(val lineId: String) : PlacementDetailScanRoute()
    data object ConfirmCurrent : PlacementDetailScanRoute()
    data object Invalid : PlacementDetailScanRoute()
    data object Ambiguous : PlacementDetailScanRoute()
}
