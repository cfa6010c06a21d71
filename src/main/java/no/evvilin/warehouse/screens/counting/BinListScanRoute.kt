package no.evvilin.warehouse.screens.counting

/**
 * Scan result routing for bin-level scans.
 */
sealed class BinListScanRoute {
    /**
     * Sealed, so a when over these cases can be exhaustive without an else branch.
     */
    data class OpenBin(val binLocationId: String) : BinListScanRoute()
    object NotABin : BinListScanRoute()
}
