/*
 * Runs the placement flow as its own navigation graph, from order list to order overview and line
 * list. Picking an order first asks for a staff PIN, then `openOrder` starts loading that order's
 * lines and navigates to the overview at once. While loading, the overview shows a loading
 * overlay. The overview can open the line list or start confirmation, and the line list edits the
 * shared `placedQuantities`. Both screens use the shared barcode reader only while their
 * back-stack entry is resumed. Both can switch the view mode, which is also saved as the stored
 * default.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import arrow.core.Either
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.components.LoadingOverlay
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.screens.staffpin.StaffPinDialog
import no.evvilin.warehouse.screens.staffpin.StaffPinUser

/**
 * Self-contained navigation graph for the warehouse-placement flow: order list,
 * order overview and line list.
 *
 * The single-order state (`placementOrder`, `placedBy`, `lines`,
 * `placedQuantities`, `loadError`) lives in this Composable and is shared by
 * the screens of the graph. Opening an order goes through `openOrder`, which
 * resets that state before loading the lines; returning to the order list
 * clears `placedBy`.
 */
@Composable
fun PlacementHost(
    sbAuthMachinery: SBAuthMachinery,
    sharedBarcodeReaderController: HoneywellBarcodeReaderController?,
    // Called with false on the order list and true on the other screens of the flow.
    onImmersiveChange: (Boolean) -> Unit,
) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // The application context is used because it is the key for the remembered flow and is kept by
    // background saves that can outlive this screen.
    val ctx = LocalContext.current.applicationContext

    // `remember(ctx)` builds the flow once per context, so recomposition does not resubscribe.
    // `BY_BIN` is shown until the stored value arrives.
    val viewMode by remember(ctx) { placementViewModeFlow(ctx) }
        .collectAsState(initial = PlacementViewMode.BY_BIN)
    // Session view-mode override: the switch in the overview updates this
    // immediately while the stored default is written in the background.
    var viewModeOverride by remember { mutableStateOf<PlacementViewMode?>(null) }
    // Once the user picks a mode, the override wins for as long as this host stays composed, and
    // later emissions of the stored flow are ignored.
    val effectiveViewMode = viewModeOverride ?: viewMode

    var placementOrder by remember { mutableStateOf<PlacementOrderQueryResponseItem?>(null) }
    var lines by remember { mutableStateOf<List<PlacementLine>?>(null) }
    // Placed quantities per line id, seeded from the loaded lines.
    var placedQuantities by remember { mutableStateOf<Map<String, BigDecimal>>(emptyMap()) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Holds the running lines load so that `openOrder` can cancel it before starting a new one.
    var linesLoadJob by remember { mutableStateOf<Job?>(null) }
    var placedBy by remember { mutableStateOf<StaffPinUser?>(null) }
    // Order picked on the list, waiting for the staff PIN before it is opened.
    var selectedOrder by remember { mutableStateOf<PlacementOrderQueryResponseItem?>(null) }
    // A non-null value is the id of the order being confirmed and keeps `ConfirmPlacementDialog`
    // on screen.
    var confirmOrderId by remember { mutableStateOf<String?>(null) }
    var confirmError by remember { mutableStateOf<String?>(null) }
    // Counter passed to the order list as its refresh trigger. Only a change of its value matters,
    // so each successful confirmation adds one.
    var listRefresh by remember { mutableStateOf(0) }

    // Shown above whatever screen is current. Both dismissing and OK clear the message, which also
    // lets the overview show its loading overlay again on the next load.
    loadError?.let { message ->
        AlertDialog(
            onDismissRequest = { loadError = null },
            confirmButton = { TextButton(onClick = { loadError = null }) { Text("OK") } },
            title = { Text("Kunne ikke laste ordren") },
            text = { Text(message) },
        )
    }

    // While this message is set, `overviewIsActive` stays false, so the overview scanner stays off
    // until the user dismisses the dialog.
    confirmError?.let { message ->
        AlertDialog(
            onDismissRequest = { confirmError = null },
            confirmButton = { TextButton(onClick = { confirmError = null }) { Text("OK") } },
            title = { Text("Kunne ikke bekrefte plassering") },
            text = { Text(message) },
        )
    }

    val currentEntry by navController.currentBackStackEntryAsState()
    // False while there is no back-stack entry yet, and on any other destination.
    val onOrderList = currentEntry?.destination?.hasRoute(PlacementOrderListRoute::class) == true

    // Back on the order list the previous worker must not carry over to the next order.
    LaunchedEffect(onOrderList) {
        if (onOrderList) placedBy = null
        // The flag is inverted: the order list is not immersive, and both order screens are.
        onImmersiveChange(!onOrderList)
    }

    // Resets the single-order state, loads the order's lines and opens the overview.
    fun openOrder(item: PlacementOrderQueryResponseItem, user: StaffPinUser) {
        placementOrder = item
        placedBy = user
        lines = null
        placedQuantities = emptyMap()
        loadError = null
        // Cancelling the earlier load stops a slow response for a previous order from overwriting
        // `lines` or `placedQuantities` after a new order has been opened.
        linesLoadJob?.cancel()
        linesLoadJob = scope.launch {
            when (
                val placementLinesResp = withContext(Dispatchers.IO) {
                    // The network call runs on the IO dispatcher. The result is applied back in
                    // the composition scope, where the state is written.
                    sbServerRestGetPlacementOrderLines(sbAuthMachinery, item.id)
                }
            ) {
                is Either.Right -> {
                    // `lines` is set before `placedQuantities`. Lines with a null `placedQuantity`
                    // get no map entry, so for lines A=2, B=null the map is {A=2}.
                    val sorted = sortedPlacementLines(placementLinesResp.value)
                    lines = sorted
                    // Seed by line id from the quantities already placed on the server.
                    placedQuantities = sorted.mapNotNull { line ->
                        line.placedQuantity?.let { line.id to it }
                    }.toMap()
                }
                is Either.Left -> loadError = placementLinesResp.value.toUserMessage(sbAuthMachinery.ctx)
            }
        }
        // Navigation happens right away, without waiting for the load. The overview shows the
        // loading overlay until `lines` or `loadError` is set.
        navController.navigate(PlacementOrderOverviewRoute(item.id))
    }

    NavHost(
        navController = navController,
        startDestination = PlacementOrderListRoute,
        // Forward navigation slides towards the start, back navigation reverses.
        enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, animationSpec = tween(300)) },
        exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, animationSpec = tween(300)) },
        popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, animationSpec = tween(300)) },
        popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, animationSpec = tween(300)) },
    ) {
        composable<PlacementOrderListRoute> {
            PlacementOrderListScreen(
                sbAuthMachinery = sbAuthMachinery,
                refreshTrigger = listRefresh,
                onOrderClick = { order ->
                    selectedOrder = order
                },
            )
            // The PIN dialog stays over the list while `selectedOrder` is set. On success the
            // selection is cleared before `openOrder`, so the dialog does not come back when the
            // list recomposes.
            selectedOrder?.let { order ->
                StaffPinDialog(
                    sbAuthMachinery = sbAuthMachinery,
                    onSuccess = { user ->
                        selectedOrder = null
                        openOrder(order, user)
                    },
                    onCancel = {
                        selectedOrder = null
                    },
                )
            }
        }

        composable<PlacementOrderOverviewRoute> { backStackEntry ->
            val route = backStackEntry.toRoute<PlacementOrderOverviewRoute>()
            val loaded = lines
            val order = placementOrder
            val lifecycleState by backStackEntry.lifecycle.currentStateFlow.collectAsState()
            // After a failed load, `lines` stays null and `loadError` is set. In that case the
            // overview shows neither the overlay nor the screen, only the error dialog.
            if (loaded == null && loadError == null) {
                LoadingOverlay()
            }
            if (loaded != null && order != null) {
                // Only active while resumed and no confirm dialog or confirm error is showing.
                val overviewIsActive = lifecycleState == Lifecycle.State.RESUMED &&
                    confirmOrderId == null && confirmError == null
                // A mode change shows at once through the override, and the save runs in the host
                // scope. Opening a detail puts the current effective mode into the route, so the
                // line list keeps that mode. `launchSingleTop` stops a repeated tap from stacking
                // the same destination twice.
                PlacementOrderOverviewScreen(
                    mode = effectiveViewMode,
                    onModeChange = { chosen ->
                        viewModeOverride = chosen
                        scope.launch { savePlacementViewMode(ctx, chosen) }
                    },
                    orderNumber = order.placementOrderNumber,
                    orderStatus = order.placementOrderStatus,
                    lines = loaded,
                    placedQuantities = placedQuantities,
                    barcodeReaderController = sharedBarcodeReaderController,
                    scannerActive = overviewIsActive,
                    onOpenDetail = { rowKey ->
                        navController.navigate(
                            PlacementLineListRoute(
                                orderId = route.orderId,
                                mode = effectiveViewMode,
                                selectionKey = rowKey,
                            ),
                        ) { launchSingleTop = true }
                    },
                    onConfirm = {
                        confirmOrderId = route.orderId
                    },
                    onExit = {
                        navController.popBackStack()
                    },
                )
            }

            // On success the dialog closes, the list is flagged for reload and the overview is
            // popped. Landing on the list then clears `placedBy` through the effect above. On
            // failure the dialog closes and its message moves into `confirmError`.
            confirmOrderId?.let { orderId ->
                ConfirmPlacementDialog(
                    sbAuthMachinery = sbAuthMachinery,
                    placementOrderId = orderId,
                    onDismiss = { confirmOrderId = null },
                    onConfirmed = {
                        confirmOrderId = null
                        // Makes the order list reload so the placed order disappears.
                        listRefresh++
                        navController.popBackStack()
                    },
                    onError = { message ->
                        confirmOrderId = null
                        confirmError = message
                    },
                )
            }
        }

        composable<PlacementLineListRoute> { backStackEntry ->
            val route = backStackEntry.toRoute<PlacementLineListRoute>()
            val loaded = lines
            val order = placementOrder
            val staff = placedBy
            // `placedBy` is also required here, and it becomes null once the list is shown again.
            // So this screen renders nothing unless an order was opened through the PIN dialog.
            if (loaded != null && order != null && staff != null) {
                val lifecycleState by backStackEntry.lifecycle.currentStateFlow.collectAsState()
                // `onPlacedChange` receives a function of the current map instead of a new map,
                // and writes the result to the state the overview also reads. Counts placed here
                // therefore show up in the overview after going back.
                PlacementLineListScreen(
                    mode = route.mode,
                    selectionKey = route.selectionKey,
                    orderId = route.orderId,
                    orderNumber = order.placementOrderNumber,
                    // The worker who opened the order is recorded as the placer.
                    placedByUserId = staff.id,
                    lines = loaded,
                    placedQuantities = placedQuantities,
                    onPlacedChange = { update -> placedQuantities = update(placedQuantities) },
                    sbAuthMachinery = sbAuthMachinery,
                    scope = scope,
                    barcodeReaderController = sharedBarcodeReaderController,
                    scannerActive = lifecycleState == Lifecycle.State.RESUMED,
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}
