package no.evvilin.warehouse.screens.counting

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
import no.evvilin.warehouse.R
import no.evvilin.warehouse.components.LoadingOverlay
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.EvviLinBarcodeReader

private const val FLASH_DURATION_MS = 1200L

// The controller is recreated when binLocationId changes. The callbacks and
// messages are reassigned on every composition so they always reflect the
// latest parameters.
@Composable
fun rememberSkuListController(
    sbAuthMachinery: SBAuthMachinery,
    taskId: String,
    warehouseId: String,
    binLocationId: String,
    scope: CoroutineScope,
    barcodeReaderController: HoneywellBarcodeReaderController?,
    payload: InventoryCountTaskForCounting,
    onPayloadChange: ((InventoryCountTaskForCounting) -> InventoryCountTaskForCounting) -> Unit,
    onBack: () -> Unit,
    onSwitchBin: (String) -> Unit = {},
    countedByUserId: String? = null,
): SkuListController {
    // Keyed only on binLocationId. A change to taskId, warehouseId, scope or the reader while the
    // bin stays the same keeps the controller built with the old values.
    val controller = remember(binLocationId) {
        SkuListController(sbAuthMachinery, taskId, warehouseId, binLocationId, scope, barcodeReaderController)
    }
    controller.payload = payload
    controller.onPayloadChange = onPayloadChange
    controller.onBack = onBack
    controller.onSwitchBin = onSwitchBin
    controller.countedByUserId = countedByUserId
    controller.noProductFoundMessage = stringResource(R.string.inventory_counting_no_product_found)
    controller.notPartOfRecountMessage = stringResource(R.string.inventory_counting_not_part_of_recount)
    controller.singleSkuPolicyMessage = stringResource(R.string.inventory_counting_single_sku_policy_error)
    return controller
}

@Composable
fun SkuCountScanUi(
    controller: SkuListController,
    barcodeReaderController: HoneywellBarcodeReaderController?,
    visibleLines: List<InventoryCountTaskBlindLine>,
    listState: LazyListState,
    binName: String,
) {
    val state = controller.state

    BackHandler { controller.handleBack() }

    // The reader stays disabled while isScanBlocked() is true.
    EvviLinBarcodeReader(barcodeReaderController, !controller.isScanBlocked()) { barcodeData, _ ->
        controller.onScan(barcodeData)
    }

    // Scrolls to the flashed line and clears the flash after a short delay.
    LaunchedEffect(state.flashedLineId) {
        val flashedLineId = state.flashedLineId ?: return@LaunchedEffect
        // The index into visibleLines is used as the list item index, so the list must show
        // exactly these lines in this order.
        val index = visibleLines.indexOfFirst { it.id == flashedLineId }
        if (index >= 0) {
            listState.animateScrollToItem(index)
        }
        // A new flashedLineId cancels this effect, so an older delay never clears a newer flash.
        delay(FLASH_DURATION_MS)
        controller.clearFlash()
    }

    LaunchedEffect(state.selectedLineId) {
        val selectedLineId = state.selectedLineId ?: return@LaunchedEffect
        val index = visibleLines.indexOfFirst { it.id == selectedLineId }
        // The selected line may be filtered out of visibleLines, and then nothing scrolls.
        if (index < 0) return@LaunchedEffect
        // Wait one frame so the layout info reflects the current list.
        withFrameNanos { }
        val layoutInfo = listState.layoutInfo
        // visibleItemsInfo only holds items on screen. An off-screen item falls through to a full
        // scroll instead.
        val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        if (itemInfo != null) {
            // Scroll only as far as needed to reveal the bottom of a partly hidden item.
            val overflow = itemInfo.offset + itemInfo.size - layoutInfo.viewportEndOffset
            if (overflow > 0) {
                listState.animateScrollBy(overflow.toFloat())
            }
        } else {
            listState.animateScrollToItem(index)
        }
    }

    if (state.isLookingUpBarcode || state.isSaving) {
        LoadingOverlay()
    }

    state.scanError?.let { scanError ->
        ScanErrorDialog(scanError) { controller.dismissScanError() }
    }

    state.foundSku?.let { foundSku ->
        UnexpectedSkuDialog(
            foundSku,
            binName,
            { controller.addUnexpectedSku(foundSku) },
            { controller.dismissFound() },
        )
    }
}
