package no.evvilin.warehouse.screens.placement

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import no.evvilin.warehouse.components.LoadingOverlay
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.EvviLinBarcodeReader
import java.math.BigDecimal

private const val FLASH_DURATION_MS = 1200L

@Composable
fun rememberPlacementLineListController(
    sbAuthMachinery: SBAuthMachinery,
    orderId: String,
    mode: PlacementViewMode,
    selectionKey: String,
    scope: CoroutineScope,
    barcodeReaderController: HoneywellBarcodeReaderController?,
    lines: List<PlacementLine>,
    placedQuantities: Map<String, BigDecimal>,
    placedByUserId: String,
    onPlacedChange: ((Map<String, BigDecimal>) -> Map<String, BigDecimal>) -> Unit,
    onBack: () -> Unit,
): PlacementLineListController {
    // Only these keys rebuild the controller. Everything else is reassigned below on every
    // recomposition, so the controller keeps its state but always sees the latest lines,
    // quantities and callbacks.
    return remember(orderId, mode, selectionKey, sbAuthMachinery, scope, barcodeReaderController) {
        PlacementLineListController(
            sbAuthMachinery = sbAuthMachinery,
            orderId = orderId,
            mode = mode,
            selectionKey = selectionKey,
            scope = scope,
            controller = barcodeReaderController,
        )
    }.also {
        it.lines = lines
        it.placedQuantities = placedQuantities
        it.placedByUserId = placedByUserId
        it.onPlacedChange = onPlacedChange
        it.onBack = onBack
        // stringResource can only be read in composition, so the messages are resolved here and
        // handed to the controller. The invalid-scan text depends on the mode.
        it.invalidScanMessage = stringResource(
            if (mode == PlacementViewMode.BY_BIN) {
                R.string.placement_invalid_bin_detail_scan
            } else {
                R.string.placement_invalid_product_detail_scan
            }
        )
        it.ambiguousScanMessage = stringResource(R.string.placement_ambiguous_scan)
        it.invalidQuantityMessage = stringResource(R.string.placement_invalid_quantity)
    }
}

@Composable
fun PlacementLineScanUi(
    controller: PlacementLineListController,
    barcodeReaderController: HoneywellBarcodeReaderController?,
    visibleLines: List<PlacementLine>,
    listState: LazyListState,
    scannerActive: Boolean,
) {
    val uiState = controller.state
    controller.scannerActive = scannerActive

    BackHandler(onBack = { controller.handleBack() })

    EvviLinBarcodeReader(
        controller = barcodeReaderController,
        enabled = scannerActive && !controller.isScanBlocked,
        onScan = { barcodeData, _ -> controller.onScan(barcodeData) },
    )

    // A new flashedLineId cancels this effect, so an earlier delay never clears a newer flash. If
    // the line is not visible, there is no scroll but the flash is still cleared.
    LaunchedEffect(uiState.flashedLineId) {
        val lineId = uiState.flashedLineId ?: return@LaunchedEffect
        val targetIndex = visibleLines.indexOfFirst { line -> line.id == lineId }
        if (targetIndex >= 0) {
            listState.animateScrollToItem(targetIndex)
        }
        delay(FLASH_DURATION_MS)
        controller.clearFlash()
    }

    LaunchedEffect(uiState.selectedLineId) {
        val lineId = uiState.selectedLineId ?: return@LaunchedEffect
        val targetIndex = visibleLines.indexOfFirst { line -> line.id == lineId }
        if (targetIndex < 0) return@LaunchedEffect

        // Wait one frame so the layout info reflects the current list.
        withFrameNanos { }
        val layoutInfo = listState.layoutInfo
        val visibleItem = layoutInfo.visibleItemsInfo.firstOrNull { item -> item.index == targetIndex }
        // If the row is off-screen, jump to it whole.
        if (visibleItem == null) {
            listState.animateScrollToItem(targetIndex)
            return@LaunchedEffect
        }

        // How far the row's bottom passes the viewport end. For example, offset 900 + size 200 −
        // end 1000 = 100 px to scroll. A row that already fits gives 0 or less, so there is no
        // scroll.
        val overflow = (visibleItem.offset + visibleItem.size) - layoutInfo.viewportEndOffset
        if (overflow > 0) {
            listState.animateScrollBy(overflow.toFloat())
        }
    }

    if (uiState.isSaving) {
        LoadingOverlay()
    }

    uiState.scanError?.let { error ->
        PlacementScanErrorDialog(
            scanError = error,
            onAcknowledge = controller::dismissScanError,
        )
    }
}
