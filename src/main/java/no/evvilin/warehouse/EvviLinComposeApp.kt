/*
 * Builds the app's root Compose UI: a navigation drawer, a top bar and a NavHost that route
 * between the loading, log-in, error, test, settings, About and per-scope work screens. A single
 * remembered auth object is created here, and its tenant id and app scope are copied into Compose
 * state when loading or log-in succeeds. Those values choose the drawer entries, the start
 * destination and the tenant given to the warehouse session provider. App mode (normal or
 * immersive) lives in a reduced AppState and decides whether the system bars, top bar and drawer
 * show. Screens publish top bar actions through a chrome controller provided as a composition
 * local, and a barcode reader built from the persisted scan settings is handed to the screens that
 * scan.
 */
package no.evvilin.warehouse

import android.app.Activity
import android.content.Context
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import no.evvilin.androidupdates.AppUpdateState
import no.evvilin.androidupdates.AppUpdater
import no.evvilin.warehouse.homeless.AppScope
import no.evvilin.warehouse.homeless.BarcodeScanSettings
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAppConfig
import no.evvilin.warehouse.homeless.SBAuthIdentityMode
import no.evvilin.warehouse.homeless.barcodeScanSettingsFlow
import no.evvilin.warehouse.homeless.createHoneywellBarcodeReader
import no.evvilin.warehouse.homeless.createSbAuthMachinery
import no.evvilin.warehouse.screens.AboutScreen
import no.evvilin.warehouse.screens.BarcodeScannerSettingsScreen
import no.evvilin.warehouse.screens.BarcodeScannerTestScreen
import no.evvilin.warehouse.screens.DebugScreen
import no.evvilin.warehouse.screens.LoadingScreen
import no.evvilin.warehouse.screens.LogInScreen
import no.evvilin.warehouse.screens.RfidScannerTestBluetoothConnectScreen
import no.evvilin.warehouse.screens.RfidScannerTestDeviceScreen
import no.evvilin.warehouse.screens.UnknownInitializationErrorScreen
import no.evvilin.warehouse.screens.counting.InventoryCountingHost
import no.evvilin.warehouse.screens.inventory.InventoryLookupScreen
import no.evvilin.warehouse.screens.picking.PickingHost
import no.evvilin.warehouse.screens.placement.PlacementHost
import no.evvilin.warehouse.screens.rfidreceipt.RfidReceiptHost
import no.evvilin.warehouse.ui.theme.EvviLinTheme

/**
 * Drawer destinations for the warehouse scope.
 */
private val WAREHOUSE_DRAWER_ITEMS = listOf(
    Screen.Picking,
    Screen.InventoryCounting,
    Screen.InventoryLookup,
    Screen.Placement,
    Screen.Settings,
    Screen.About,
)

/**
 * Drawer destinations for the retail scope: RFID receipt plus the Settings and About entries
 * shared with warehouse.
 */
private val RETAIL_DRAWER_ITEMS = listOf(
    Screen.RfidReceipt,
    Screen.Settings,
    Screen.About,
)

/**
 * Maps an [AppScope] to the ordered list of drawer destinations for that
 * scope.
 */
fun drawerItemsFor(scope: AppScope): List<Screen> = when (scope) {
    // The when is an expression over AppScope, so adding a scope fails to compile until it gets a
    // drawer list here.
    AppScope.WAREHOUSE -> WAREHOUSE_DRAWER_ITEMS
    AppScope.RETAIL -> RETAIL_DRAWER_ITEMS
}

/** Default landing screen per scope. */
fun startRouteFor(scope: AppScope): Screen = when (scope) {
    // Warehouse lands on Picking; callers that need the Picking route with its immersive argument
    // filled in go through startDestinationRoute instead of this Screen's plain route.
    AppScope.WAREHOUSE -> Screen.Picking
    // Retail lands on RFID receipt, which is also the first entry of the retail drawer list.
    AppScope.RETAIL -> Screen.RfidReceipt
}

/**
 * Per-scope start destination for the NavHost. Warehouse homes in on Picking
 * (a [Screen.Picking] route carries `startImmersive: Boolean`, hence the
 * parametrized route); other scopes use the route of [startRouteFor].
 */
private fun startDestinationRoute(
    scope: AppScope,
    startImmersive: Boolean = false,
): String = if (scope == AppScope.WAREHOUSE) {
    // Builds the concrete Picking route with the flag filled in, e.g. createRoute(true) for a
    // device that starts immersive; the Picking composable reads it back as the startImmersive
    // argument, which defaults to false.
    Screen.Picking.createRoute(startImmersive)
} else {
    // For retail this is Screen.RfidReceipt.route, used as is because its composable declares no
    // arguments.
    startRouteFor(scope).route
}

/**
 * Root composable of the app; the caller supplies the context, config, updater and current update
 * state, and install requests go out through onInstallUpdate, which receives the About-idle
 * predicate defined below as its onBlocked argument.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EvviLinComposeApp(
    ctx: Context,
    config: SBAppConfig,
    updater: AppUpdater,
    updateState: AppUpdateState,
    installationInProgress: Boolean,
    installPermissionGranted: Boolean,
    onInstallUpdate: (onBlocked: () -> Boolean) -> Unit,
) {
    // One NavController for the whole app; the drawer, the start-route logic and every screen
    // callback below navigate through it.
    val navController = rememberNavController()
    // Created once on first composition; remember has no keys, so a later ctx or config passed in
    // does not rebuild it.
    val sbAuthMachinery = remember {
        createSbAuthMachinery(ctx, config)
    }
    // Tenant of the signed-in device; null until loading or log-in succeeds, and set back to null
    // before sign-out or the switch to the demo identity.
    val tenantCode: MutableState<String?> = remember { mutableStateOf(null) }
    // Starts as WAREHOUSE and is only overwritten from sbAuthMachinery.appScope after loading,
    // log-in or the demo switch.
    val currentAppScope = remember { mutableStateOf(AppScope.WAREHOUSE) }

    // Without an access token, every route other than loading and log-in falls back to loading.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this check runs only once, when the composable first enters
        // composition; if there is no current destination yet, route is null and nothing happens.
        val route = navController.currentDestination?.route
        if (sbAuthMachinery.accessToken == null && route != null && route != Screen.Loading.route && route != Screen.LogIn.routePattern) {
            navController.navigate(Screen.Loading.route) {
                // popUpTo(0) with inclusive = true clears the whole back stack, so back cannot
                // return to the guarded screen.
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // App-wide mode state; it is changed only through dispatchAppAction below.
    val appState = remember { mutableStateOf(AppState()) }
    // The remembered lambda reads appState.value at call time, so callbacks that screens captured
    // earlier still reduce against the latest state rather than a stale snapshot.
    val dispatchAppAction = remember {
        { action: AppAction ->
            appState.value = reduceAppState(appState.value, action)
        }
    }
    // Starts closed; opened by the app icon, or by a drag gesture while gestures are enabled.
    val drawerState = rememberDrawerState(
        initialValue = DrawerValue.Closed,
    )
    // Scope tied to this composition; it runs the suspending drawer animations and the sign-out
    // and demo-identity coroutines.
    val scope = rememberCoroutineScope()

    // The active chrome owner and its top bar actions; mutable Compose state so
    // the TopAppBar recomposes as actions appear or are withdrawn.
    val activeOwner = remember { mutableStateOf<Any?>(null) }
    // Slot for the current owner's top bar actions; null means there are no actions and hides the
    // slot.
    val activeActions = remember {
        mutableStateOf<
            (@Composable RowScope.() -> Unit)?,
            >(null)
    }
    // The first lambda lets any owner take the slot, replacing whatever another owner had set. The
    // second clears it only if the caller is still the active owner, compared by identity, so a
    // screen leaving after another has taken over cannot wipe the newcomer's actions. Example: A
    // sets actions, then B sets actions, then A clears; activeOwner is B, so B's actions stay.
    val chromeController = remember {
        AppChromeController(
            { owner, block ->
                activeOwner.value = owner
                activeActions.value = block
            },
            { owner ->
                if (activeOwner.value === owner) {
                    activeOwner.value = null
                    activeActions.value = null
                }
            },
        )
    }

    // Observed as state, so each navigation recomposes the title, drawer selection, banner and
    // About chrome checks below.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Reported by the About screen; while set, About is not treated as idle.
    val aboutDrawerAnimatingLatch = remember { mutableStateOf(true) }
    // Lifecycle of the current back stack entry; with no entry, the fallback flow holds
    // INITIALIZED, so aboutRootChromeActive stays false until a real entry is resumed.
    val currentLifecycleState = navBackStackEntry?.lifecycle?.currentStateFlow
        ?: MutableStateFlow(Lifecycle.State.INITIALIZED)
    val navLifecycleState by currentLifecycleState.collectAsState()
    // For destinations with arguments, such as Picking, this is the registered route pattern, not
    // the filled-in route.
    val currentRoute = navBackStackEntry?.destination?.route
    // Derived from appState on every recomposition, so dispatching SetAppMode drives the system
    // bars, drawer gestures and top bar below.
    val isImmersive = appState.value.appMode == AppMode.Immersive
    // May be null; showDrawer below treats a null screen as one that shows the drawer.
    val currentScreen = Screen.fromRoute(currentRoute)

    // About is the resumed destination in normal mode, not latched, with the drawer
    // fully closed and not animating.
    val aboutRootChromeActive =
        currentRoute == Screen.About.route &&
            !isImmersive &&
            navLifecycleState == Lifecycle.State.RESUMED &&
            !aboutDrawerAnimatingLatch.value &&
            drawerState.isClosed &&
            drawerState.targetValue == DrawerValue.Closed &&
            !drawerState.isAnimationRunning

    // Applies the same conditions as aboutRootChromeActive, but as a lambda evaluated when called.
    // It reads the current back stack entry, lifecycle, app mode, latch and drawer state at that
    // moment rather than values from the last composition. Everything it reads is a state holder
    // read through its current value, so the remembered lambda does not go stale. It guards update
    // checks and is handed to onInstallUpdate.
    val currentAppChromeEligibleForDrawerDragOpen =
        remember(
            navController,
            drawerState,
        ) {
            {
                val entry = navController.currentBackStackEntry
                // If the drawer has begun opening, targetValue is Open or an animation is running,
                // so this returns false even though About is still the resumed entry.
                entry != null &&
                    entry.destination.route == Screen.About.route &&
                    entry.lifecycle.currentState == Lifecycle.State.RESUMED &&
                    appState.value.appMode == AppMode.Normal &&
                    !aboutDrawerAnimatingLatch.value &&
                    drawerState.isClosed &&
                    drawerState.targetValue ==
                    DrawerValue.Closed &&
                    !drawerState.isAnimationRunning
            }
        }

    // Example: a known screen with showDrawer = false in normal mode gives false, which disables
    // drawer gestures and removes the top bar; an unrecognised route in normal mode gives true;
    // immersive mode always gives false.
    val showDrawer = !isImmersive && (currentScreen == null || currentScreen.showDrawer)
    // Recomputed from currentAppScope on every recomposition, so the drawer switches lists as soon
    // as a new scope is stored.
    val drawerItems = drawerItemsFor(currentAppScope.value)
    // Falls back to the app name when the route maps to no Screen.
    val currentRouteTitle = currentScreen?.let { stringResource(it.titleRes) } ?: stringResource(R.string.app_name)

    // Null when ctx is not an Activity; the immersive effect below then leaves the system bars
    // alone.
    val window = (ctx as? Activity)?.window
    // Re-read only when the window instance changes.
    val insetsController = remember(window) {
        window?.decorView?.windowInsetsController
    }

    // When ctx is not a LifecycleOwner, lifecycle is null and the bars are set only when the
    // effect starts or restarts, not again on resume.
    val lifecycleOwner = ctx as? LifecycleOwner
    val lifecycle = lifecycleOwner?.lifecycle
    // Restarts whenever the mode flips, so entering immersive hides the bars and leaving it shows
    // them again; each restart removes the previous observer first.
    DisposableEffect(
        key1 = lifecycle,
        key2 = isImmersive,
        key3 = insetsController,
    ) {
        // Captures isImmersive and insetsController from this run of the effect; a restart builds
        // a new closure with the new values.
        val applyImmersive = {
            if (insetsController != null) {
                if (isImmersive) {
                    // Hides status and navigation bars together; with the behaviour set below, a
                    // swipe from the edge shows them transiently instead of leaving immersive.
                    insetsController.hide(WindowInsets.Type.systemBars())
                    insetsController.systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    // Normal mode shows both bar types again; the swipe behaviour set earlier is
                    // left in place.
                    insetsController.show(WindowInsets.Type.systemBars())
                }
            }
        }
        // Applied at once, so the bars match the mode even when there is no lifecycle to observe.
        applyImmersive()
        // Re-apply after resume, when the system may have restored the bars.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Re-applies on every resume while this effect is active, using the mode this
                // closure captured.
                applyImmersive()
            }
        }
        lifecycle?.addObserver(observer)
        onDispose {
            // Without removal, an old observer holding a stale isImmersive would keep re-applying
            // the previous mode on later resumes.
            lifecycle?.removeObserver(observer)
        }
    }

    // The barcode reader is rebuilt whenever the persisted scan settings change.
    val barcodeSettings by barcodeScanSettingsFlow(ctx).collectAsState(
        initial = BarcodeScanSettings(),
    )
    // Null until the effect below has built a reader; screens receive barcodeController.value and
    // may be given null.
    val barcodeController: MutableState<HoneywellBarcodeReaderController?> =
        remember { mutableStateOf(null) }
    // When the settings change, Compose runs the old effect's onDispose before starting the new
    // one, so the previous reader is cleared and disposed before a reader is made for the new
    // settings. The initial default BarcodeScanSettings() produces a reader before the persisted
    // values arrive, which then triggers one rebuild if they differ.
    DisposableEffect(barcodeSettings) {
        val resolved = createHoneywellBarcodeReader(ctx, barcodeSettings)
        barcodeController.value = resolved
        onDispose {
            // The identity check clears the slot only if it still holds this reader, so disposal
            // never removes a newer one.
            if (barcodeController.value === resolved) {
                barcodeController.value = null
            }
            // The reader is disposed whether or not it was still the current one.
            resolved.dispose()
        }
    }

    EvviLinTheme {
        // The gate shows only for a required update, while About is the idle root screen and no
        // installation is running; other updates only get the banner further down.
        if (updateState.update?.required == true &&
            aboutRootChromeActive &&
            !installationInProgress
        ) {
            // Both callbacks re-check the About predicate when they fire: install passes it on to
            // onInstallUpdate, and the second asks the updater for a check only if About is still
            // idle.
            AppUpdateGate(
                updateState,
                false,
                installPermissionGranted,
                { onInstallUpdate(currentAppChromeEligibleForDrawerDragOpen) },
                {
                    if (currentAppChromeEligibleForDrawerDragOpen()) {
                        updater.requestCheck(true)
                    }
                },
            )
        }

        // The tenant is passed only in WAREHOUSE scope; in RETAIL the provider gets null even
        // after sign-in.
        WarehouseSessionProvider(
            sbAuthMachinery,
            tenantCode.value.takeIf { currentAppScope.value == AppScope.WAREHOUSE },
        ) {
            // Screens below read LocalAppChromeController to claim and release the top bar actions
            // slot.
            CompositionLocalProvider(
                LocalAppChromeController provides chromeController,
            ) {
                // Only gestures depend on showDrawer; when it is false the top bar with its open
                // button is gone too, so the drawer cannot be opened.
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    gesturesEnabled = showDrawer,
                    drawerContent = {
                        ModalDrawerSheet {
                            Column(
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            ) {
                                Text(
                                    stringResource(R.string.app_title_warehouse),
                                    style = MaterialTheme.typography.titleLarge,
                                )
                                Spacer(modifier = Modifier.height(16.dp))
                                // One entry per destination of the current scope; an entry is
                                // marked selected when the current screen has the same route.
                                drawerItems.forEach { screen ->
                                    NavigationDrawerItem(
                                        label = {
                                            Text(
                                                stringResource(screen.titleRes),
                                            )
                                        },
                                        selected = currentScreen?.route == screen.route,
                                        onClick = {
                                            scope.launch { drawerState.close() }
                                            navController.navigate(screen.route) {
                                                // The close animation is launched in a coroutine and
                                                // runs alongside navigation. Popping back to the
                                                // scope's start route while keeping it stops screens
                                                // piling up between drawer switches, and
                                                // launchSingleTop prevents a second copy when the
                                                // target is already on top.
                                                val startRoute = startRouteFor(currentAppScope.value).route
                                                popUpTo(startRoute) { inclusive = false }
                                                launchSingleTop = true
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    },
                    content = {
                        Scaffold(
                            modifier = Modifier.fillMaxSize(),
                            topBar = {
                                if (showDrawer) {
                                    // The top bar exists only when showDrawer is true, so
                                    // immersive and drawer-less screens get the full height.
                                    TopAppBar(
                                        title = { Text(currentRouteTitle) },
                                        navigationIcon = {
                                            IconButton(onClick = {
                                                scope.launch { drawerState.open() }
                                            }) {
                                                // The click launches drawerState.open() in the
                                                // coroutine scope because opening suspends while the
                                                // drawer animates.
                                                no.evvilin.warehouse.ui.components.AppIcon()
                                            }
                                        },
                                        // Actions contributed by the active chrome owner.
                                        actions = {
                                            val chromeActions = activeActions.value
                                            AnimatedVisibility(
                                                visible = chromeActions != null,
                                                enter = fadeIn(
                                                    animationSpec = tween(120),
                                                ),
                                                exit = fadeOut(
                                                    animationSpec = tween(100),
                                                ),
                                            ) {
                                                // Inside AnimatedVisibility the receiver is its own
                                                // scope, so the TopAppBar actions RowScope is passed
                                                // by label to the owner's block; actions fade in
                                                // over 120 ms and out over 100 ms.
                                                chromeActions?.invoke(this@TopAppBar)
                                            }
                                        },
                                    )
                                }
                            },
                        ) { innerPadding ->
                            Column(modifier = Modifier.padding(innerPadding)) {
                                // Update banner above screens that show the drawer.
                                if (!isImmersive &&
                                    currentScreen != null &&
                                    currentScreen.showDrawer &&
                                    currentRoute != Screen.About.route &&
                                    updateState.update != null &&
                                    updateState.state != "installing"
                                ) {
                                    // The banner shows in normal mode on a known drawer screen
                                    // other than About, which gets the update state itself, when
                                    // an update exists and its state is not "installing".
                                    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
                                        Text(
                                            text = stringResource(R.string.update_available),
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 16.dp, vertical = 8.dp),
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                    }
                                }
                                // The NavHost always starts on Loading, and loading or log-in then
                                // replaces the whole stack with the scope's start route. Forward
                                // navigation slides toward the start edge over 300 ms, and back
                                // navigation slides toward the end edge.
                                NavHost(
                                    navController = navController,
                                    startDestination =
                                        Screen.Loading.route,
                                    enterTransition = {
                                        slideIntoContainer(
                                            AnimatedContentTransitionScope.SlideDirection.Start,
                                            animationSpec = tween(
                                                300,
                                            ),
                                        )
                                    },
                                    exitTransition = {
                                        slideOutOfContainer(
                                            AnimatedContentTransitionScope.SlideDirection.Start,
                                            animationSpec = tween(
                                                300,
                                            ),
                                        )
                                    },
                                    popEnterTransition = {
                                        slideIntoContainer(
                                            AnimatedContentTransitionScope.SlideDirection.End,
                                            animationSpec = tween(
                                                300,
                                            ),
                                        )
                                    },
                                    popExitTransition = {
                                        slideOutOfContainer(
                                            AnimatedContentTransitionScope.SlideDirection.End,
                                            animationSpec = tween(
                                                300,
                                            ),
                                        )
                                    },
                                ) {
                                    // Loading reports three outcomes: success with an immersive
                                    // flag, an initialization error, and a request to register the
                                    // device again.
                                    composable(Screen.Loading.route) {
                                        LoadingScreen(
                                            sbAuthMachinery,
                                            { immersive ->
                                                tenantCode.value = sbAuthMachinery.tenantId
                                                // Tenant and scope are stored before navigating, so
                                                // startDestinationRoute and the drawer list use the
                                                // new scope.
                                                currentAppScope.value = sbAuthMachinery.appScope
                                                if (immersive) {
                                                    // The mode is set before navigating, so the start
                                                    // screen is composed with drawer and top bar already
                                                    // hidden; for warehouse, the true flag also reaches
                                                    // Picking as startImmersive.
                                                    dispatchAppAction(AppAction.SetAppMode(AppMode.Immersive))
                                                    navController.navigate(startDestinationRoute(currentAppScope.value, true)) {
                                                        popUpTo(0) { inclusive = true }
                                                    }
                                                } else {
                                                    dispatchAppAction(AppAction.SetAppMode(AppMode.Normal))
                                                    // Normal start: for warehouse the Picking route
                                                    // carries false, and retail uses its plain route.
                                                    navController.navigate(startDestinationRoute(currentAppScope.value)) {
                                                        popUpTo(0) { inclusive = true }
                                                    }
                                                }
                                            },
                                            { error ->
                                                dispatchAppAction(AppAction.SetAppMode(AppMode.Normal))
                                                // createRoute encodes the error into the route;
                                                // clearing the whole stack keeps back from returning
                                                // to loading.
                                                navController.navigate(Screen.UnknownInitializationError.createRoute(error)) {
                                                    popUpTo(0) { inclusive = true }
                                                }
                                            },
                                            {
                                                // The tenant is cleared first, so the session
                                                // provider drops it at once; sign-out and device
                                                // registration then run in that order inside the
                                                // coroutine.
                                                tenantCode.value = null
                                                scope.launch {
                                                    sbAuthMachinery.signOut()
                                                    registerDeviceFlow(sbAuthMachinery, dispatchAppAction, navController)
                                                }
                                            },
                                        )
                                    }

                                    // Log-in takes the boarding passphrase as a string argument
                                    // with no default, so the !! below throws if the route lacks
                                    // it.
                                    composable(
                                        route = Screen.LogIn.routePattern,
                                        arguments = listOf(
                                            navArgument("deviceBoardingPassphrase") {
                                                type = NavType.StringType
                                            },
                                        ),
                                    ) { backStackEntry ->
                                        val deviceBoardingPassphrase =
                                            backStackEntry.arguments?.getString("deviceBoardingPassphrase")!!
                                        // Success stores the tenant and scope and replaces the
                                        // stack with the scope's start route without changing the
                                        // app mode; the error callback uses the plain error route;
                                        // the third callback switches to the demo identity.
                                        LogInScreen(
                                            navController,
                                            sbAuthMachinery,
                                            deviceBoardingPassphrase,
                                            {
                                                tenantCode.value = sbAuthMachinery.tenantId
                                                currentAppScope.value = sbAuthMachinery.appScope
                                                navController.navigate(startDestinationRoute(currentAppScope.value)) {
                                                    popUpTo(0) { inclusive = true }
                                                }
                                            },
                                            {
                                                // The plain route carries no status, so
                                                // httpStatusCode takes its default of -1 and the
                                                // screen receives null.
                                                navController.navigate(Screen.UnknownInitializationError.route) {
                                                    popUpTo(0) { inclusive = true }
                                                }
                                            },
                                            {
                                                tenantCode.value = null
                                                scope.launch {
                                                    // The demo identity is applied before the tenant and
                                                    // scope are read again, then the mode is forced to
                                                    // normal and Loading starts over with the demo
                                                    // identity.
                                                    sbAuthMachinery.useDemoIdentity()
                                                    tenantCode.value = sbAuthMachinery.tenantId
                                                    currentAppScope.value = sbAuthMachinery.appScope
                                                    dispatchAppAction(AppAction.SetAppMode(AppMode.Normal))
                                                    navController.navigate(Screen.Loading.route) {
                                                        popUpTo(0) { inclusive = true }
                                                    }
                                                }
                                            },
                                        )
                                    }

                                    // httpStatusCode is an integer argument whose default of -1
                                    // stands for having no status.
                                    composable(
                                        route = Screen.UnknownInitializationError.routePattern,
                                        arguments = listOf(
                                            navArgument("httpStatusCode") {
                                                type = NavType.IntType
                                                defaultValue = -1
                                            },
                                        ),
                                    ) { entry ->
                                        val httpStatus =
                                            entry.arguments?.getInt(
                                                "httpStatusCode",
                                            )
                                        // Negative values become null: a route carrying 503 passes
                                        // 503, and one without the argument passes null.
                                        UnknownInitializationErrorScreen(
                                            navController,
                                            httpStatus?.takeIf { it >= 0 },
                                        )
                                    }

                                    composable(Screen.RfidScannerTestBluetoothConnect.route) {
                                        RfidScannerTestBluetoothConnectScreen(
                                            navController,
                                        )
                                    }

                                    // Passes the current reader, which is null while none has been
                                    // built.
                                    composable(Screen.BarcodeScannerTest.route) {
                                        BarcodeScannerTestScreen(
                                            barcodeController.value,
                                        )
                                    }

                                    composable(
                                        route = Screen.RfidScannerTestDevice.routePattern,
                                        arguments = listOf(
                                            navArgument(
                                                "bleDeviceAddress",
                                            ) {
                                                type = NavType.StringType
                                            },
                                        ),
                                    ) { backStackEntry ->
                                        val bleDeviceAddress =
                                            backStackEntry.arguments?.getString(
                                                "bleDeviceAddress",
                                            )!!
                                        // The address comes from the route; its argument has no
                                        // default, so the !! above throws if it is absent.
                                        RfidScannerTestDeviceScreen(
                                            navController,
                                            bleDeviceAddress,
                                        )
                                    }

                                    composable(Screen.Debug.route) {
                                        DebugScreen(navController)
                                    }

                                    // About receives a demo-mode flag, the update state and
                                    // install permission, aboutRootChromeActive, install and check
                                    // callbacks guarded by the idle predicate, a setter for the
                                    // drawer animation latch, and the identity switch.
                                    composable(Screen.About.route) {
                                        AboutScreen(
                                            navController,
                                            sbAuthMachinery,
                                            sbAuthMachinery.currentAuthIdentityMode == SBAuthIdentityMode.DEMO,
                                            updateState,
                                            installPermissionGranted,
                                            aboutRootChromeActive,
                                            { onInstallUpdate(currentAppChromeEligibleForDrawerDragOpen) },
                                            {
                                                // Same guard as the update gate: a check is
                                                // requested only while About is still the idle root
                                                // screen.
                                                if (currentAppChromeEligibleForDrawerDragOpen()) {
                                                    updater.requestCheck(true)
                                                }
                                            },
                                            { latched -> aboutDrawerAnimatingLatch.value = latched },
                                            {
                                                // Leaves demo mode, or registers the device again,
                                                // which signs it out until it is boarded anew.
                                                useRealIdentityIfNeeded(sbAuthMachinery, dispatchAppAction, navController, tenantCode)
                                            },
                                        )
                                    }

                                    composable(Screen.Settings.route) {
                                        BarcodeScannerSettingsScreen()
                                    }

                                    // Lookup gets the auth machinery and the current reader but no
                                    // mode callback, so it cannot switch to immersive.
                                    composable(Screen.InventoryLookup.route) {
                                        InventoryLookupScreen(sbAuthMachinery, barcodeController.value)
                                    }

                                    // Picking is the only work destination with a start argument;
                                    // BoolType with a default of false lets both the plain route
                                    // and the createRoute form match.
                                    composable(
                                        route = Screen.Picking.routePattern,
                                        arguments = listOf(
                                            navArgument("startImmersive") {
                                                type = NavType.BoolType
                                                defaultValue = false
                                            },
                                        ),
                                    ) { backStackEntry ->
                                        val startImmersive =
                                            backStackEntry.arguments?.getBoolean("startImmersive") ?: false
                                        // The host's immersive callback maps true or false onto
                                        // SetAppMode, which hides or restores the system bars,
                                        // drawer and top bar for the whole app.
                                        PickingHost(
                                            sbAuthMachinery,
                                            barcodeController.value,
                                            startImmersive,
                                            { immersive ->
                                                dispatchAppAction(
                                                    AppAction.SetAppMode(if (immersive) AppMode.Immersive else AppMode.Normal),
                                                )
                                            },
                                        )
                                    }

                                    // Counting registers its route pattern without declared
                                    // arguments and reports immersive changes the same way as
                                    // picking.
                                    composable(Screen.InventoryCounting.routePattern) {
                                        InventoryCountingHost(
                                            sbAuthMachinery,
                                            barcodeController.value,
                                            { immersive ->
                                                dispatchAppAction(
                                                    AppAction.SetAppMode(if (immersive) AppMode.Immersive else AppMode.Normal),
                                                )
                                            },
                                        )
                                    }

                                    // Placement follows the same pattern as counting: no declared
                                    // arguments and an immersive callback that dispatches
                                    // SetAppMode.
                                    composable(Screen.Placement.routePattern) {
                                        PlacementHost(
                                            sbAuthMachinery,
                                            barcodeController.value,
                                            { immersive ->
                                                dispatchAppAction(
                                                    AppAction.SetAppMode(if (immersive) AppMode.Immersive else AppMode.Normal),
                                                )
                                            },
                                        )
                                    }

                                    // RFID receipt gets no immersive callback, so the retail start
                                    // screen cannot switch the app mode from here.
                                    composable(Screen.RfidReceipt.routePattern) {
                                        RfidReceiptHost(
                                            sbAuthMachinery,
                                            barcodeController.value,
                                        )
                                    }
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}
