/*
 * Handles one scanned barcode on the placement overview. It drops the scan while an error is
 * pending or the scanner is off. Otherwise it asks the router where the barcode leads, given the
 * current mode and lines. On a match it signals a good read and opens the detail for the returned
 * key; otherwise it signals a bad read and stores the invalid message as the error. Each State is
 * read through its value at scan time, so the latest values are used.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController

internal suspend fun placementOrderScan(
    barcodeData: String,
    barcodeReaderController: HoneywellBarcodeReaderController?,
    scanError: MutableState<String?>,
    currentScannerActive: State<Boolean>,
    currentMode: State<PlacementViewMode>,
    currentLines: State<List<PlacementLine>>,
    currentOpenDetail: State<(String) -> Unit>,
    currentInvalidMessage: State<String>
) {
    // Scans are ignored while an error is shown or the scanner is inactive.
    if (scanError.value != null || !currentScannerActive.value) return
    when (val route = routePlacementOverviewScan(barcodeData, currentMode.value, currentLines.value)) {
        is PlacementOverviewScanRoute.OpenDetail -> {
            // With a null controller, no feedback is given, but the detail still opens.
            barcodeReaderController?.notifyGoodRead?.invoke()
            currentOpenDetail.value(route.key)
        }
        PlacementOverviewScanRoute.Invalid -> {
            barcodeReaderController?.notifyBadRead?.invoke()
            // The guard above drops every later scan until this error is set back to null.
            scanError.value = currentInvalidMessage.value
        }
    }
}
