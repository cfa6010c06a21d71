package no.evvilin.warehouse.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import no.evvilin.warehouse.homeless.RfidReaderController
import no.evvilin.warehouse.homeless.createHoneywellRfidReader

/**
 * Connects the reader at [bleDeviceAddress] and puts it in [reader]. Each batch of reads is
 * counted per EPC in [screenState], on [scope].
 */
suspend fun connectReader(
    navController: NavController,
    bleDeviceAddress: String,
    scope: CoroutineScope,
    screenState: MutableState<RfidScannerTestDeviceScreenState>,
    reader: MutableState<RfidReaderController?>,
) {
    reader.value = createHoneywellRfidReader(navController.context, bleDeviceAddress) { tags ->
        scope.launch {
            screenState.value = screenState.value.copy(
                scanResults = tags.fold(screenState.value.scanResults) { results, tag ->
                    val count = (results[tag.epcHex]?.numTimesScanned ?: 0L) + 1
                    results + (tag.epcHex to RfidScannerTestDeviceScreenScanResult(tag.epcHex, count))
                }
            )
        }
    }
}
