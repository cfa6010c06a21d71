/*
 * PickingHost runs the picking flow inside its own nav graph: a picking-lists screen, an immersive
 * picking list, and one item screen per line. It reads the tenant's filters through
 * readPickingFilters, shows a spinner until they arrive, and writes each later change back through
 * writePickingFilters. modeState and staffState are held above the NavHost, so the pending
 * assignment set on the lists screen and the chosen staff user carry across the immersive screens.
 * Whenever the current destination changes, the caller is told through onImmersiveChange whether
 * immersive mode is on.
 */
package no.evvilin.warehouse.screens.picking

import android.util.Log
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import java.io.IOException
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.screens.staffpin.StaffPinUser

@Composable
fun PickingHost(
    sbAuthMachinery: SBAuthMachinery,
    sharedBarcodeReaderController: HoneywellBarcodeReaderController?,
    startImmersive: Boolean,
    onImmersiveChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // A null tenantId throws during composition, so callers must authenticate before showing this
    // host.
    val tenantId = sbAuthMachinery.tenantId ?: throw IllegalArgumentException("Picking requires an authenticated tenant")
    val navController = rememberNavController()
    // Held outside the NavHost so it survives navigation between destinations; it is reset only by
    // the two exit callbacks of the immersive list.
    val modeState = remember { mutableStateOf(PickingModeScreenState()) }
    val staffState = remember { mutableStateOf<StaffPinUser?>(null) }
    // Keyed on tenantId, so a tenant change resets it to null: the spinner shows and the write
    // effect is skipped until the new tenant's filters are read.
    val filtersState = remember(tenantId) { mutableStateOf<PickingFilters?>(null) }

    // Restore the stored filters for this tenant, falling back to defaults when they can't be read.
    LaunchedEffect(tenantId) {
        // Only IOException falls back to default PickingFilters; any other exception from
        // readPickingFilters is not caught here.
        filtersState.value =
            try {
                readPickingFilters(context, tenantId)
            } catch (e: IOException) {
                Log.e("PickingHost", "Unable to restore picking filters", e)
                PickingFilters()
            }
    }

    // Persist the filters whenever they change; nothing is written until they have been loaded.
    val pickingFilters = filtersState.value
    // Reruns whenever the filters value changes, including the first change from null to the
    // loaded value, which writes the just-read filters back once.
    LaunchedEffect(tenantId, pickingFilters) {
        val filters = filtersState.value ?: return@LaunchedEffect
        try {
            writePickingFilters(context, tenantId, filters)
        } catch (e: IOException) {
            Log.e("PickingHost", "Unable to save picking filters", e)
        }
    }

    val entry = navController.currentBackStackEntryAsState().value
    // The value is false while there is no back stack entry yet and on every destination other
    // than PickingListsRoute.
    val onList = entry?.destination?.hasRoute<PickingListsRoute>() == true

    // Every destination other than the lists screen reports immersive as true, as does the moment
    // before the first entry exists.
    LaunchedEffect(onList) {
        onImmersiveChange(!onList)
    }

    // startImmersive is read only to choose the start destination. The default transitions slide
    // toward Start over 300 ms, and pops slide back toward End.
    NavHost(
        navController = navController,
        startDestination = if (startImmersive) ImmersivePickingListRoute else PickingListsRoute,
        enterTransition = {
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(300))
        },
        exitTransition = {
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(300))
        },
        popEnterTransition = {
            slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(300))
        },
        popExitTransition = {
            slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(300))
        }
    ) {
        composable<PickingListsRoute> {
            val filters = filtersState.value
            // A null value means the filters are still loading, so the lists screen is not shown
            // until it has real filters.
            if (filters == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                ListPickingListsScreen(
                    sbAuthMachinery,
                    filters,
                    { filtersState.value = it },
                    { line, zone ->
                        modeState.value = modeState.value.copy(
                            pendingAssignment = PendingPickingAssignment(
                                line.id,
                                zone.id,
                                line.transactionType,
                            ),
                        )
                        navController.navigate(ImmersivePickingListRoute) {
                            // Non-inclusive popUpTo keeps PickingListsRoute under the immersive
                            // list and clears anything above it, so back returns to the lists.
                            popUpTo(PickingListsRoute)
                        }
                    },
                )
            }
        }

        composable<ImmersivePickingListRoute> {
            ImmersivePickingModeListScreen(
                sbAuthMachinery,
                modeState,
                staffState.value,
                { staffState.value = it },
                {
                    // Clears the shared mode and staff state, then removes every entry with
                    // popUpTo(0) inclusive so the lists screen is the only one left.
                    modeState.value = PickingModeScreenState()
                    staffState.value = null
                    navController.navigate(PickingListsRoute) { popUpTo(0) { inclusive = true } }
                },
                { lineId -> navController.navigate(ImmersivePickingItemRoute(lineId)) },
                {
                    // Does the same reset as the other exit callback, so both end on a fresh lists
                    // screen.
                    modeState.value = PickingModeScreenState()
                    staffState.value = null
                    navController.navigate(PickingListsRoute) { popUpTo(0) { inclusive = true } }
                },
            )
        }
        // A slide up over 220 ms is used only when moving from one item to another; returning null
        // here leaves the host's horizontal slides in effect.
        composable<ImmersivePickingItemRoute>(
            enterTransition = {
                if (initialState.destination.hasRoute<ImmersivePickingItemRoute>()) {
                    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, tween(220))
                } else {
                    null
                }
            },
            exitTransition = {
                if (targetState.destination.hasRoute<ImmersivePickingItemRoute>()) {
                    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Up, tween(220))
                } else {
                    null
                }
            },
            popEnterTransition = {
                if (initialState.destination.hasRoute<ImmersivePickingItemRoute>()) {
                    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, tween(220))
                } else {
                    null
                }
            },
            popExitTransition = {
                if (targetState.destination.hasRoute<ImmersivePickingItemRoute>()) {
                    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Up, tween(220))
                } else {
                    null
                }
            },
        ) { backStackEntry ->
            val route = backStackEntry.toRoute<ImmersivePickingItemRoute>()
            // The line id comes from the typed route, so each item screen is tied to the line it
            // was opened for.
            ImmersivePickingModeItemScreen(
                sbAuthMachinery,
                route.lineId,
                modeState,
                staffState.value,
                sharedBarcodeReaderController,
                { navController.popBackStack() },
                { nextLineId ->
                    // No next line means the item flow is done: return to the list and drop this item.
                    if (nextLineId == null) {
                        // With a stack of List, Item(5): Item(5) is popped, and launchSingleTop
                        // reuses the List entry that is then on top.
                        navController.navigate(ImmersivePickingListRoute) {
                            popUpTo(ImmersivePickingItemRoute(route.lineId)) { inclusive = true }
                            launchSingleTop = true
                        }
                    } else {
                        // Item(5) is replaced by Item(7), so back from Item(7) goes to the
                        // immersive list rather than to Item(5).
                        navController.navigate(ImmersivePickingItemRoute(nextLineId)) {
                            popUpTo(ImmersivePickingItemRoute(route.lineId)) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                },
            )
        }
    }
}
