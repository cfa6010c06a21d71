/*
 * Lets the user pick a nearby Bluetooth LE RFID reader and then opens that reader's test screen.
 * The screen asks for the reader permissions when it first appears. Once all of them are granted,
 * it shows the picker. The picker starts one BLE scan, collects each discovered device into a map
 * in remembered state keyed by deviceId, and lists the devices with a signal icon. Tapping a
 * device navigates to the device route with its id. The scan is stopped when the picker leaves
 * composition.
 */
package no.evvilin.warehouse.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import kotlinx.coroutines.launch
import no.evvilin.warehouse.R
import no.evvilin.warehouse.Screen
import no.evvilin.warehouse.homeless.BleDeviceScannerDevice
import no.evvilin.warehouse.homeless.createBleDeviceScanner
import no.evvilin.warehouse.homeless.rfidReaderPermissions

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun RfidScannerTestBluetoothConnectScreen(
    navController: NavController,
) {
    // Request necessary permissions to use the RFID Scanner
    val permissionsState = rememberMultiplePermissionsState(rfidReaderPermissions())

    // Keyed on Unit, so the permission dialog is launched once when the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        permissionsState.launchMultiplePermissionRequest()
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        Text(
            text = stringResource(R.string.rfid_choose_bluetooth_device),
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(Modifier.height(16.dp))

        // Branch order matters: the list appears only when every permission is granted, and the
        // rationale text only when the library reports one is due; every other state falls through
        // to the denied message.
        when {
            permissionsState.allPermissionsGranted -> {
                // We have all permissions needed to use the RFID Scanner.
                // Display a list of discovered BLE devices
                val context = navController.context
                // Remembered per navController so the picker gets the same lambda across
                // recompositions; the route carries only the deviceId.
                val onDevicePicked = remember(navController) { { bleDevice: BleDeviceScannerDevice ->
                    navController.navigate(Screen.RfidScannerTestDevice.createRoute(bleDevice.deviceId))
                } }
                RfidScannerPickDevice(context, onDevicePicked = onDevicePicked)
            }
            permissionsState.shouldShowRationale -> {
                Text(stringResource(R.string.rfid_permission_rationale))
            }
            else -> {
                Text(stringResource(R.string.rfid_permission_denied))
            }
        }
    }
}

/**
 * An optional simulatedReader adds a clickable row, built from its name and callback, above the
 * real devices.
 */
@Composable
fun RfidScannerPickDevice(context: Context, simulatedReader: Pair<String, () -> Unit>? = null, onDevicePicked: (BleDeviceScannerDevice) -> Unit) {
    // The whole ScreenState is replaced through copy on each discovery, so Compose sees a new
    // value and recomposes the list.
    val state = remember { mutableStateOf(ScreenState()) }
    val scope  = rememberCoroutineScope()

    // Created once for this composition; the value returned by createBleDeviceScanner is the
    // function that stops the scan. Each discovery is handed to the composition's coroutine scope
    // before it touches state.
    val destroyBLeDeviceScanner = remember { createBleDeviceScanner(context) { bleDevice ->
        scope.launch {
            // Adding a pair whose deviceId is already present replaces that entry. A device that
            // is seen again updates its name and signal instead of adding a duplicate row.
            state.value = state.value.copy(bleDevices = state.value.bleDevices + mapOf(bleDevice.deviceId to bleDevice))
        }
    } }
    // The onDispose call stops the scan when the picker leaves composition, for example after
    // navigating to the picked device or after the permission branch changes.
    DisposableEffect(Unit) {
        onDispose {
            destroyBLeDeviceScanner()
        }
    }

    Column {
        // Indeterminate and always visible, because the scan here has no finished state.
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        Text(text = stringResource(R.string.rfid_searching_scanners))
        Spacer(Modifier.height(4.dp))
        LazyVerticalGrid(
            columns = GridCells.Fixed(1),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(16.dp)
        ) {
            // Placed as the first grid item, without a key, so it always sits above the discovered
            // devices.
            simulatedReader?.let { (name, onPicked) ->
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.LightGray)
                            .clickable { onPicked() }
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(text = name, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            run {
                // Kotlin map plus keeps insertion order. Devices are therefore listed in discovery
                // order, and an updated device keeps its position; the deviceId key keeps item
                // identity stable across updates.
                val bleDevices = state.value.bleDevices.values.toList() // Transform to list once before showing
                items(
                    bleDevices,
                    key = { it.deviceId },
                ) { bleDevice ->
                    val signalLevel = getSignalLevel(bleDevice.signalStrength)
                    // Level 3 maps to the three-bar icon and level 2 to two bars; level 1 uses the
                    // one-bar icon.
                    val signalDrawable = when (signalLevel) {
                        3 -> R.drawable.signal_cellular_alt_3_bar
                        2 -> R.drawable.signal_cellular_alt_2_bar
                        else -> R.drawable.signal_cellular_alt_1_bar
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.LightGray)
                            .clickable(onClick = { onDevicePicked(bleDevice) })
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = bleDevice.name, style = MaterialTheme.typography.bodySmall)
                        Image(
                            painter = painterResource(id = signalDrawable),
                            contentDescription = stringResource(R.string.rfid_signal_strength, signalLevel),
                            modifier = Modifier,
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }
        }
    }
}

/**
 * Both thresholds are inclusive: -50 gives 3, -60 gives 2, -85 gives 2 and -86 gives 1.
 */
fun getSignalLevel(rssi: Int): Int {
    return if (rssi >= -50) {
        3 // Strong
    } else if (rssi >= -85) {
        2 // Medium
    } else {
        1 // Weak
    }
}
