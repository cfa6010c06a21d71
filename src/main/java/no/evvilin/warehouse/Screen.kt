/*
 * Defines the app's navigation destinations, each with a route, a title string resource and
 * whether the drawer is shown. Screens that take an argument override routePattern with a
 * placeholder template and offer createRoute to build the concrete route. fromRoute maps a pattern
 * string back to its screen by searching allScreens.
 */
package no.evvilin.warehouse

import androidx.annotation.StringRes
import no.evvilin.warehouse.homeless.SbServerResponseError

sealed class Screen(
    val route: String,
    @StringRes val titleRes: Int,
    val showDrawer: Boolean = true,
) {
    /**
     * Screens without arguments keep this default, so their pattern and concrete route are the
     * same string.
     */
    open val routePattern: String get() = route

    object Loading : Screen(
        route = "loading",
        titleRes = R.string.screen_title_loading,
        showDrawer = false
    )

    object LogIn : Screen(
        route = "logIn",
        titleRes = R.string.screen_title_log_in,
        showDrawer = false,
    ) {
        override val routePattern: String = "logIn/{deviceBoardingPassphrase}"

        fun createRoute(deviceBoardingPassphrase: String): String {
            return "$route/$deviceBoardingPassphrase"
        }
    }

    object UnknownInitializationError : Screen(
        "unknownInitializationError",
        R.string.screen_title_initialization_error,
        showDrawer = false,
    ) {
        override val routePattern: String = "unknownInitializationError?httpStatusCode={httpStatusCode}"
        fun createRoute(serverError: SbServerResponseError? = null): String {
            // Only the unknown-error variant adds a status. For example, a status value of 500
            // gives "unknownInitializationError?httpStatusCode=500". Any other error, or null,
            // gives the bare route with no query argument.
            return if (serverError is SbServerResponseError.SbServerResponseErrorUnknown) {
                "$route?httpStatusCode=${serverError.status.value}"
            } else {
                route
            }
        }
    }

    object Settings : Screen("settings", R.string.screen_title_settings)

    object About : Screen("about", R.string.screen_title_about)

    object Debug : Screen("debug", R.string.screen_title_debug)

    object RfidScannerTestBluetoothConnect : Screen("rfidScannerTestBluetoothConnect", R.string.screen_title_rfid_scanner)

    object BarcodeScannerTest : Screen("barcodeScannerTest", R.string.debug_test_barcode_scanner)

    object RfidScannerTestDevice : Screen("rfidScannerTest", R.string.screen_title_rfid_device) {
        override val routePattern: String = "rfidScannerTest/{bleDeviceAddress}"
        fun createRoute(bleDeviceAddress: String): String {
            return "$route/$bleDeviceAddress"
        }
    }

    object Picking : Screen("picking", R.string.screen_title_picking_lists) {
        override val routePattern: String = "picking?startImmersive={startImmersive}"
        /**
         * The Boolean is written as text, so createRoute(true) gives
         * "picking?startImmersive=true", and the default gives "=false".
         */
        fun createRoute(startImmersive: Boolean = false): String {
            return "$route?startImmersive=$startImmersive"
        }
    }

    object InventoryCounting : Screen("inventoryCounting", R.string.screen_title_inventory_counting)

    object InventoryLookup : Screen("inventoryLookup", R.string.inventory_lookup_title)

    object Placement : Screen("placement", R.string.screen_title_placement)

    object RfidReceipt : Screen("rfidReceipt", R.string.screen_title_rfid_receipt)

    companion object {
        /**
         * Built on first access. A screen left out of this list is never returned by fromRoute.
         */
        private val allScreens by lazy {
            listOf(
                Loading,
                LogIn,
                UnknownInitializationError,
                RfidScannerTestBluetoothConnect,
                Picking,
                About,
                Settings,
                Debug,
                BarcodeScannerTest,
                RfidScannerTestDevice,
                InventoryCounting,
                InventoryLookup,
                Placement,
                RfidReceipt,
            )
        }

        // Matches against the route pattern, not the concrete route
        fun fromRoute(route: String?): Screen? {
            // Uses exact string equality, and the first match wins. For example, "picking" returns
            // null because Picking's pattern includes its query template, and a null or unlisted
            // route also returns null.
            return allScreens.find { it.routePattern == route }
        }
    }
}
