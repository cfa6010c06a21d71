/*
 * Keeps the edit and scan state of a placement line list for one order and shows the scan side of
 * it on screen. The controller tracks the selected line, its quantity text, a briefly highlighted
 * line, a save in progress and an error message. Selecting another line, pressing enter or going
 * back first passes the pending quantity through commitEdit, which saves it on the IO dispatcher
 * and runs the follow-up step only once nothing is left to save.
 * rememberPlacementLineListController keeps one controller per order, mode and key, and refreshes
 * its data, callbacks and messages on every composition. PlacementLineScanUi sends scans and back
 * presses to the controller and scrolls the list to the flashed or selected line.
 */
package no.evvilin.warehouse.screens.placement

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.res.stringResource
import arrow.core.Either
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.R
import no.evvilin.warehouse.components.LoadingOverlay
import no.evvilin.warehouse.homeless.EvviLinBarcodeReader
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.toUserMessage
import java.math.BigDecimal

/**
 * How long a flashed line stays highlighted before PlacementLineScanUi calls clearFlash.
 */
private const val FLASH_DURATION_MS = 1200L

class PlacementLineListController(
    internal val sbAuthMachinery: SBAuthMachinery,
    internal val orderId: String,
    private val mode: PlacementViewMode,
    private val key: String,
    private val scope: CoroutineScope,
    private val scannerController: HoneywellBarcodeReaderController?,
) {
    /**
     * Compose-observable snapshot; each change replaces it through copy so readers recompose, and
     * only this class may assign it.
     */
    var state by mutableStateOf(PlacementLineListUiState())
        private set

    /**
     * PlacementLineScanUi rewrites this on each composition; onScan drops scans while it is false.
     */
    var scannerActive = true

    /**
     * Like the fields below, this is overwritten on every composition by
     * rememberPlacementLineListController, so it mirrors the caller's latest values.
     */
    var lines: List<PlacementLine> = emptyList()
    var placedQuantities: Map<String, BigDecimal> = emptyMap()
    var placedByUserId: String = ""

    /**
     * Takes an updater rather than a map, so the owner applies the saved quantity to its own
     * current map instead of one captured when the save started.
     */
    var onPlacedChange: (((Map<String, BigDecimal>) -> Map<String, BigDecimal>) -> Unit) = {}
    var onBack: () -> Unit = {}

    /**
     * Filled from string resources during composition, so the controller can show localized text
     * without a Context.
     */
    var invalidScanMessage: String = ""
    var ambiguousScanMessage: String = ""
    var invalidQuantityMessage: String = ""

    /**
     * True while an error dialog is up or a save is running; selection, enter, back and scans are
     * ignored then.
     */
    val isScanBlocked: Boolean get() = state.scanError != null || state.isSaving

    /**
     * Ignores reselecting the current line and ids that are not among the detail lines for this
     * mode and key. The new selection and its placed quantity as text, empty if none, are set only
     * after the old edit commits, so a failed save keeps the old line selected.
     */
    fun selectLine(lineId: String) {
        if (isScanBlocked) return
        if (state.selectedLineId == lineId) return
        val exists = placementDetailLines(lines, mode, key).any { it.id == lineId }
        if (!exists) return

        commitEdit {
            state = state.copy(
                selectedLineId = lineId,
                editQtyText = placedQuantities[lineId]?.toPlainString().orEmpty(),
            )
        }
    }

    fun onEditQtyTextChange(text: String) {
        if (state.isSaving) return
        if (state.selectedLineId == null) return
        state = state.copy(editQtyText = text)
    }

    /**
     * Commits the edit, then clears the selection and flashes the line that was edited, so the
     * list scrolls to it and highlights it.
     */
    fun onEnter() {
        if (isScanBlocked) return
        val movedLineId = state.selectedLineId
        commitEdit {
            state = state.copy(
                selectedLineId = null,
                editQtyText = "",
                flashedLineId = movedLineId,
            )
        }
    }

    /**
     * Calls onComplete straight away when there is nothing to save: no selection, an id not in
     * lines, or blank text. Text that cannot be parsed, or that canCommitPlacedQty rejects, shows
     * the quantity error and never calls onComplete.
     */
    private fun commitEdit(onComplete: () -> Unit) {
        val selectedLineId = state.selectedLineId
        val selectedLine = lines.firstOrNull { it.id == selectedLineId }
        if (selectedLineId == null || selectedLine == null || state.editQtyText.isBlank()) {
            onComplete()
            return
        }
        val newQty = state.editQtyText.toBigDecimalOrNull()
        if (newQty == null || !canCommitPlacedQty(state.editQtyText, selectedLine.quantityToPlace)) {
            state = state.copy(scanError = invalidQuantityMessage)
            return
        }

        val currentPlaced = placedQuantities[selectedLineId]
        // compareTo ignores scale: "5.0" against a placed 5 counts as equal, so no server call is
        // made.
        if (currentPlaced != null && newQty.compareTo(currentPlaced) == 0) {
            onComplete()
            return
        }

        // Set before the launch so that isScanBlocked stops a second commit while the request
        // runs.
        state = state.copy(isSaving = true)
        scope.launch {
            when (
                val result = withContext(Dispatchers.IO) {
                    sbServerRestSavePlacementOrderLine(
                        sbAuthMachinery,
                        orderId,
                        selectedLineId,
                        newQty,
                        placedByUserId,
                    )
                }
            ) {
                is Either.Left -> {
                    // On failure onComplete is skipped, so the selection and typed text stay in
                    // place for a retry.
                    state = state.copy(
                        isSaving = false,
                        scanError = result.value.toUserMessage(sbAuthMachinery.ctx),
                    )
                }

                is Either.Right -> {
                    // Stores the quantity the server returned, not newQty. The local copy lets a
                    // later commit compare against it before the owner's map comes back through
                    // recomposition.
                    placedQuantities = placedQuantities + (selectedLineId to result.value.placedQuantity)
                    onPlacedChange { previous ->
                        previous + (selectedLineId to result.value.placedQuantity)
                    }
                    state = state.copy(isSaving = false)
                    onComplete()
                }
            }
        }
    }

    /**
     * Navigation happens only after the save succeeds or when nothing needed saving.
     */
    fun handleBack() {
        if (isScanBlocked) return
        commitEdit {
            state = state.copy(selectedLineId = null, editQtyText = "")
            onBack()
        }
    }

    fun clearFlash() {
        state = state.copy(flashedLineId = null)
    }

    fun dismissScanError() {
        state = state.copy(scanError = null)
    }

    /**
     * The block and scanner checks run inside the coroutine, so they use the state at the time the
     * scan is handled.
     */
    fun onScan(scanned: String) {
        scope.launch {
            if (isScanBlocked || !scannerActive) return@launch

            when (val route = routePlacementDetailScan(scanned, mode, key, lines)) {
                PlacementDetailScanRoute.Invalid -> {
                    rejectScan(invalidScanMessage)
                }
                PlacementDetailScanRoute.Ambiguous -> {
                    rejectScan(ambiguousScanMessage)
                }
                // The scan matches the current context, so it only gives good-read feedback and
                // changes no state.
                PlacementDetailScanRoute.ConfirmCurrent -> {
                    scannerController?.notifyGoodRead?.invoke()
                }
                is PlacementDetailScanRoute.SelectLine -> {
                    scannerController?.notifyGoodRead?.invoke()
                    selectLine(route.lineId)
                    // Set even when selectLine returned early or is still waiting for a save, so
                    // the scanned line is highlighted either way.
                    state = state.copy(flashedLineId = route.lineId)
                }
            }
        }
    }

    private fun rejectScan(message: String) {
        scannerController?.notifyBadRead?.invoke()
        state = state.copy(scanError = message)
    }
}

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
    // Only these keys create a new controller; lines, quantities and callbacks are pushed into the
    // kept instance instead.
    return remember(orderId, mode, selectionKey, sbAuthMachinery, scope, barcodeReaderController) {
        PlacementLineListController(
            sbAuthMachinery = sbAuthMachinery,
            orderId = orderId,
            mode = mode,
            key = selectionKey,
            scope = scope,
            scannerController = barcodeReaderController,
        )
    }.also {
        it.lines = lines
        it.placedQuantities = placedQuantities
        it.placedByUserId = placedByUserId
        it.onPlacedChange = onPlacedChange
        it.onBack = onBack
        // Bin mode and product mode get different wording for an unrecognized scan.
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
    // Mirrors the flag into the controller so onScan also sees scans that arrive after the reader
    // is turned off.
    controller.scannerActive = scannerActive

    BackHandler(onBack = { controller.handleBack() })

    // The reader is also disabled while a save runs or an error is shown.
    EvviLinBarcodeReader(
        controller = barcodeReaderController,
        scannerEnabled = scannerActive && !controller.isScanBlocked,
        onScan = { barcodeData, _ -> controller.onScan(barcodeData) },
    )

    // Restarts for each new flashed id, which cancels a pending delay. A line missing from
    // visibleLines is not scrolled to, but its flash is still cleared.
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
        if (visibleItem == null) {
            listState.animateScrollToItem(targetIndex)
            return@LaunchedEffect
        }

        // For example, offset 900, size 200 and viewport end 1000 give an overflow of 100, so
        // scrolling by 100 lines up the item's bottom with the viewport's end.
        val overflow = (visibleItem.offset + visibleItem.size) - layoutInfo.viewportEndOffset
        if (overflow > 0) {
            listState.animateScrollBy(overflow.toFloat())
        }
    }

    if (uiState.isSaving) {
        LoadingOverlay()
    }

    // Dismissing clears scanError, which unblocks scans and selection.
    uiState.scanError?.let { error ->
        PlacementScanErrorDialog(
            message = error,
            onDismiss = controller::dismissScanError,
        )
    }
}
