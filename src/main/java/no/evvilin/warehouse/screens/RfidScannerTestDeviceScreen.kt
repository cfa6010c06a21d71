package no.evvilin.warehouse.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.RfidReaderController
import no.evvilin.warehouse.homeless.RfidReaderState

/**
 * Shows scan results for the reader at bleDeviceAddress, using remembered state holders that are
 * handed to connectReader.
 */
@Composable
fun RfidScannerTestDeviceScreen(navController: NavController, bleDeviceAddress: String) {
    // The state is held in a MutableState, so assigning a new state object recomposes the grid
    // below.
    val screenState = remember {
        mutableStateOf<RfidScannerTestDeviceScreenState>(RfidScannerTestDeviceScreenState())
    }

    // The holder starts as null. The failure check and the disconnect on dispose only act once it
    // holds a controller.
    val reader = remember { mutableStateOf<RfidReaderController?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so connecting runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(key1 = Unit) {
        // Runs the connection on the IO dispatcher so that work stays off the main thread.
        withContext(Dispatchers.IO) {
            connectReader(navController, bleDeviceAddress, coroutineScope, screenState, reader)
        }
    }

    // Reader state is collected only while a controller exists. Before connectReader supplies one,
    // a failure cannot trigger navigation.
    reader.value?.let { controller ->
        val readerState by controller.state.collectAsState()
        // Leave the screen when the reader could not connect
        LaunchedEffect(readerState) {
            // Only FAILED leaves the screen; every other reader state is ignored here.
            if (readerState == RfidReaderState.FAILED) {
                navController.popBackStack()
                Toast.makeText(navController.context, navController.context.getString(R.string.rfid_connect_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Keyed on the controller, so the reader is disconnected and the reference dropped when the
    // screen leaves or the controller is replaced.
    DisposableEffect(reader.value) {
        // Captured when the effect starts, so onDispose disconnects the controller this effect was
        // keyed on even if reader.value changes later.
        val controller = reader.value
        onDispose {
            controller?.let {
                it.disconnect()
                reader.value = null
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Text(stringResource(R.string.rfid_scanner_test_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(modifier = Modifier.height(16.dp))

        // One fixed column, so each result spans the full width.
        val columns = GridCells.Fixed(1)
        LazyVerticalGrid(columns = columns,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sorted by ScanResultOrder and then reversed, so whatever that order ranks last is
            // shown first. An empty result set gives an empty grid.
            val scanResults = screenState.value.scanResults.values.sortedWith(ScanResultOrder()).reversed()
            items(scanResults)
            { result ->
                ScanResultItem(result)
            }
        }
    }
}
