/*
 * Suspend action that passes the route's binLocationId to onOpenBin and does not use the coroutine
 * scope.
 */
package no.evvilin.warehouse.screens.counting

import kotlinx.coroutines.CoroutineScope

internal class BinListOpenBinAction(
    private val onOpenBin: (String) -> Unit,
    private val route: BinListScanRoute,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The route must be OpenBin; any other subtype throws ClassCastException.
        onOpenBin((route as BinListScanRoute.OpenBin).binLocationId)
    }
}
