/*
 * A scan leads either to opening a detail by key or to Invalid.
 */
package no.evvilin.warehouse.screens.placement

sealed class PlacementOverviewScanRoute {
    data class OpenDetail(val key: String) : PlacementOverviewScanRoute()
    data object Invalid : PlacementOverviewScanRoute()
}
