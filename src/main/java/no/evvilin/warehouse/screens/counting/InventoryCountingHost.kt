package no.evvilin.warehouse.screens.counting

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.toUserMessage
import no.evvilin.warehouse.screens.staffpin.StaffPinDialog
import no.evvilin.warehouse.screens.staffpin.StaffPinUser

/**
 * End-to-end counting flow. Owns the loaded InventoryCountTaskForCounting (screens push changes
 * back through onPayloadChange), the StaffPinUser who passed the PIN gate until the flow returns to
 * the task list, and the NavController for the list → store count / bin list → SKU list drill-in.
 */
@Composable
fun InventoryCountingHost(
    sbAuthMachinery: SBAuthMachinery,
    sharedBarcodeReaderController: HoneywellBarcodeReaderController?,
    onImmersiveChange: (Boolean) -> Unit,
) {
    val navController = rememberNavController()
    // Launched loads and the work the screens start on this scope are cancelled when the host
    // leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val task = remember { mutableStateOf<InventoryCountTaskForCounting?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Job of the latest task load; a new open cancels the previous one.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    // Set when StaffPinDialog is open waiting for a valid PIN before opening a task.
    val pendingTask = remember { mutableStateOf<PendingTaskOpen?>(null) }
    // The staff who entered the current PIN gate; cleared when the flow returns to the task list.
    val currentUser = remember { mutableStateOf<StaffPinUser?>(null) }

    // Both dismiss paths clear loadError, and a non-null value reopens the dialog.
    loadError.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { loadError.value = null },
            confirmButton = { TextButton(onClick = { loadError.value = null }) { Text("OK") } },
            title = { Text("Could not load task") },
            text = { Text(text = msg) },
        )
    }

    // onSuccess records the user, closes the dialog, starts the load and navigates straight away.
    // The destination screen appears before the task arrives and stays empty until then.
    pendingTask.value?.let { pending ->
        StaffPinDialog(
            sbAuthMachinery = sbAuthMachinery,
            onSuccess = { user ->
                currentUser.value = user
                pendingTask.value = null
                loadJob.value?.cancel()
                val job = Job(scope.coroutineContext[Job])
                loadJob.value = job
                loadTask(CoroutineScope(scope.coroutineContext + job), task, loadError, sbAuthMachinery, pending.taskId)
                val route = if (pending.warehouseType == WarehouseType.STORE) {
                    // Store warehouses go straight to a single store count screen. Every other
                    // warehouse type goes through the bin list.
                    StoreCountRoute(
                        taskId = pending.taskId,
                        warehouseId = pending.warehouseId,
                        warehouseName = pending.warehouseName,
                    )
                } else {
                    BinListRoute(taskId = pending.taskId, warehouseId = pending.warehouseId)
                }
                navController.navigate(route)
            },
            onCancel = { pendingTask.value = null },
        )
    }

    // The host's chrome is shown only on the task list; every other screen is immersive.
    // Having no current destination yet also counts as immersive.
    val currentEntry by navController.currentBackStackEntryAsState()
    // With no back stack entry yet, the comparison to true gives false, which counts as immersive.
    val isOnList = currentEntry?.destination?.hasRoute<CountTaskListRoute>() == true
    // Keyed on isOnList, so this runs on first composition and then only when the list/non-list
    // state flips, not on every recomposition.
    LaunchedEffect(isOnList) {
        if (isOnList) currentUser.value = null // back to the list = attribution over; next open re-prompts
        onImmersiveChange(!isOnList)
    }

    // Pushes slide toward the start edge and pops toward the end edge, each over 300 ms.
    // SkuListRoute overrides this only between SKU lists.
    NavHost(
        navController = navController,
        startDestination = CountTaskListRoute,
        enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, animationSpec = tween(300)) },
        exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, animationSpec = tween(300)) },
        popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, animationSpec = tween(300)) },
        popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, animationSpec = tween(300)) },
    ) {
        composable<CountTaskListRoute> {
            InventoryCountTaskListScreen(
                sbAuthMachinery = sbAuthMachinery,
                onOpenTask = { id, warehouseId, warehouseName, warehouseType ->
                    pendingTask.value = PendingTaskOpen(
                        taskId = id,
                        warehouseId = warehouseId,
                        warehouseName = warehouseName,
                        warehouseType = warehouseType,
                    )
                },
            )
        }
        composable<StoreCountRoute> { entry ->
            val route = entry.toRoute<StoreCountRoute>()
            // While the task is null this destination draws nothing. It recomposes once loadTask
            // sets the value.
            val current = task.value ?: return@composable  // task not loaded yet
            StoreCountScreen(
                payload = current,
                onPayloadChange = { transform -> task.value = task.value?.let(transform) },
                countedByUserId = currentUser.value?.id,
                sbAuthMachinery = sbAuthMachinery,
                taskId = route.taskId,
                warehouseId = route.warehouseId,
                warehouseName = route.warehouseName,
                scope = scope,
                barcodeReaderController = sharedBarcodeReaderController,
                onExit = { navController.popBackStack() },
            )
        }
        composable<BinListRoute> { entry ->
            val route = entry.toRoute<BinListRoute>()
            val current = task.value ?: return@composable
            BinListScreen(
                payload = current,
                barcodeReaderController = sharedBarcodeReaderController,
                sbAuthMachinery = sbAuthMachinery,
                taskId = route.taskId,
                onOpenBin = { binId ->
                    navController.navigate(
                        SkuListRoute(taskId = route.taskId, warehouseId = route.warehouseId, binLocationId = binId),
                    )
                },
                onExit = { navController.popBackStack() },
            )
        }
        // Moving from one SKU list to another slides vertically; every other transition into or
        // out of the SKU list falls back to the NavHost's horizontal default.
        composable<SkuListRoute>(
            enterTransition = {
                if (initialState.destination.hasRoute<SkuListRoute>())
                    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, animationSpec = tween(220))
                else null
            },
            exitTransition = {
                if (targetState.destination.hasRoute<SkuListRoute>())
                    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Up, animationSpec = tween(220))
                else null
            },
            popEnterTransition = {
                if (initialState.destination.hasRoute<SkuListRoute>())
                    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, animationSpec = tween(220))
                else null
            },
            popExitTransition = {
                if (targetState.destination.hasRoute<SkuListRoute>())
                    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Up, animationSpec = tween(220))
                else null
            },
        ) { entry ->
            val route = entry.toRoute<SkuListRoute>()
            val current = task.value ?: return@composable
            SkuListScreen(
                binLocationId = route.binLocationId,
                payload = current,
                onPayloadChange = { transform -> task.value = task.value?.let(transform) },
                countedByUserId = currentUser.value?.id,
                sbAuthMachinery = sbAuthMachinery,
                taskId = route.taskId,
                warehouseId = route.warehouseId,
                scope = scope,
                barcodeReaderController = sharedBarcodeReaderController,
                onBack = { navController.popBackStack() },
                onSwitchBin = { targetBinId ->
                    // Pop back to BinList first so back from the new bin returns to BinList,
                    // not to the previous bin, and circular flows don't grow the stack.
                    navController.navigate(
                        SkuListRoute(taskId = route.taskId, warehouseId = route.warehouseId, binLocationId = targetBinId),
                    ) {
                        // popUpTo is not inclusive, so BinList stays on the stack under the new
                        // SKU list. launchSingleTop keeps a second copy of the same destination
                        // from being pushed on top.
                        popUpTo(BinListRoute(taskId = route.taskId, warehouseId = route.warehouseId))
                        launchSingleTop = true
                    }
                },
            )
        }
    }
}

/**
 * Fetches the task for counting and publishes it into task, or a user message into loadError.
 * Returns immediately; the result lands asynchronously.
 */
private fun loadTask(
    scope: CoroutineScope,
    task: MutableState<InventoryCountTaskForCounting?>,
    loadError: MutableState<String?>,
    machinery: SBAuthMachinery,
    taskId: String,
) {
    // Clearing the task first makes the routes render nothing until this load finishes, so a
    // previously opened task is never shown under the new task's route.
    task.value = null
    loadError.value = null
    scope.launch {
        // The fetch runs on the IO dispatcher. The state writes below run back on the host's
        // scope.
        val result = withContext(Dispatchers.IO) {
            sbServerRestGetInventoryCountTaskForCounting(machinery, taskId)
        }
        // The first branch handles failure by turning it into the error dialog's text. In that
        // case the task stays null, so the destination stays empty behind the dialog.
        result.fold(
            { err -> loadError.value = err.toUserMessage(machinery.ctx) },
            { t -> task.value = t },
        )
    }
}
