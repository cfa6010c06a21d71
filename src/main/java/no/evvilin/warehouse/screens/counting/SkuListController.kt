package no.evvilin.warehouse.screens.counting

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
import java.math.BigDecimal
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
import no.evvilin.warehouse.homeless.WarehouseSkuQueryResponseItem
import no.evvilin.warehouse.homeless.sbServerRestWarehouseSkuQueries
import no.evvilin.warehouse.homeless.toUserMessage

class SkuListController(
    val sbAuthMachinery: SBAuthMachinery,
    /** The counting task this bin belongs to. */
    val taskId: String,
    /** Warehouse the counting task belongs to — needed for the barcode lookup. */
    val warehouseId: String,
    /** The bin this screen counts. */
    val binLocationId: String,
    private val scope: CoroutineScope,
    /** The scanner, notified of each scan attempt's outcome. */
    private val scannerController: HoneywellBarcodeReaderController?,
) {
    var state by mutableStateOf(SkuListUiState())
        private set

    var payload: InventoryCountTaskForCounting? = null

    var countedByUserId: String? = null

    /** Lambda that applies a transform to the payload. */
    var onPayloadChange: ((InventoryCountTaskForCounting) -> InventoryCountTaskForCounting) -> Unit = {}

    /** Lambda that navigates back. */
    var onBack: () -> Unit = {}

    /** Lambda that switches to the bin with the given bin location id. */
    var onSwitchBin: (String) -> Unit = {}

    /** Localized "no product found" message with a `%s` placeholder for the barcode. */
    var noProductFoundMessage: String = ""

    /** Localized "barcode isn't part of recount" message (recount-mode scans of non-recount SKUs). */
    var notPartOfRecountMessage: String = ""

    /** Localized "bin already holds another product" single-SKU-per-bin message. */
    var singleSkuPolicyMessage: String = ""

    /**
     * Scans are ignored while an error, a barcode lookup, a spinner save or the found-SKU sheet is
     * showing. Each must be cleared (dismissScanError, dismissFound, or the request finishing)
     * before scanning resumes.
     */
    val isScanBlocked: Boolean
        get() = state.scanError != null || state.isLookingUpBarcode || state.isSaving || state.foundSku != null

    /**
     * This is recomputed from the current lines on every access, so it follows payload changes.
     */
    private val recountMode: Boolean
        get() = isRecountMode(payload?.lines ?: emptyList())

    // Commit the open edit, then open the given line with its initial edit text.
    fun selectLine(lineId: String) {
        if (state.selectedLineId == lineId) return // already open — keep the partially typed count
        commitEdit()
        val line = payload?.lines?.firstOrNull { it.id == lineId }
        state = state.copy(selectedLineId = lineId, editQtyText = initialEditText(line))
    }

    fun onEditQtyTextChange(text: String) {
        // Typing is ignored when no line is open.
        if (state.selectedLineId == null) return
        state = state.copy(editQtyText = text)
    }

    fun onEnter() { // commit the open line, close it and flash it
        val editedId = state.selectedLineId
        // This must run before the selection is cleared below, because commitEdit reads
        // selectedLineId and editQtyText.
        commitEdit(showSpinner = true)
        // When no line was open, the previous flash is kept.
        state = state.copy(selectedLineId = null, editQtyText = "", flashedLineId = editedId ?: state.flashedLineId)
    }

    /**
     * Commit the selected line's edited quantity: updates the payload optimistically, then saves it on the server,
     * rolling back on failure. No-op without a selection, a valid quantity or a committable line.
     * The saving spinner is shown only when [showSpinner].
     */
    fun commitEdit(showSpinner: Boolean = false) {
        val lineId = state.selectedLineId ?: return
        // Text that doesn't parse as a decimal (for example "" or "1,5") commits nothing.
        val qty = state.editQtyText.toBigDecimalOrNull() ?: return
        // This snapshot is taken before the optimistic update, and its line and bin are what the
        // failure branch restores.
        val livePayload = payload ?: return
        val line = livePayload.lines?.firstOrNull { it.id == lineId }
        if (line == null || !canCommitEditedQty(line, state.editQtyText)) return

        // The payload is updated before the server answers, so the row shows the new count at
        // once.
        onPayloadChange { it.withLineCounted(lineId, qty) }
        // The spinner only appears for an explicit Enter. Because isSaving blocks scans, silent
        // commits from switching lines leave scanning available.
        if (showSpinner) state = state.copy(isSaving = true)
        scope.launch {
            val result =
                withContext(Dispatchers.IO) { sbServerRestSaveInventoryCountLine(sbAuthMachinery, taskId, lineId, qty, countedByUserId) }
            when (result) {
                is Either.Right -> if (showSpinner) state = state.copy(isSaving = false)

                is Either.Left -> {
                    // Roll back only this line and its bin to their state in the snapshot taken before
                    // the change.
                    onPayloadChange { current ->
                        current.copy(
                            bins = current.bins.map { bin -> if (bin.binLocationId == line.binLocationId) livePayload.bins.firstOrNull { it.binLocationId == bin.binLocationId } ?: bin else bin },
                            lines = current.lines.map { if (it.id == lineId) line else it },
                        )
                    }
                    // A save failure sets scanError, which keeps scanning blocked until
                    // dismissScanError.
                    state = state.copy(isSaving = false, scanError = result.value.toUserMessage(sbAuthMachinery.ctx))
                }
            }
        }
    }

    fun clearSelection() {
        state = state.copy(selectedLineId = null, editQtyText = "")
    }

    /** Commit the open edit, clear the selection and navigate back. */
    fun handleBack() {
        // The commit runs before clearSelection, which would otherwise erase the text it reads.
        commitEdit()
        clearSelection()
        onBack()
    }

    fun clearFlash() {
        state = state.copy(flashedLineId = null)
    }

    fun dismissScanError() {
        state = state.copy(scanError = null)
    }

    fun dismissFound() {
        state = state.copy(foundSku = null)
    }

    // Routes a scan to a bin switch, a line count, a barcode lookup or a not-part-of-recount warning.
    fun onScan(scanned: String) {
        val livePayload = payload ?: return
        when (
            val route =
                routeSkuListScan(
                    scanned,
                    livePayload.bins,
                    binLocationId,
                    livePayload.lines,
                    recountMode,
                )
        ) {
            is SkuListScanRoute.SwitchBin -> { // scanned a bin
                scannerController?.notifyGoodRead?.invoke()
                // Scanning the bin already open only gives good-read feedback.
                if (route.binLocationId != binLocationId) {
                    scope.launch {
                        // The commit runs before clearSelection, because commitEdit reads the open
                        // selection and edit text.
                        commitEdit() // persist whatever's open on the current bin
                        clearSelection()
                        onSwitchBin(route.binLocationId)
                    }
                }
            }

            is SkuListScanRoute.IncrementLine -> countScannedLine(scanned, route.lineId)

            is SkuListScanRoute.LookupBarcode -> lookupScannedBarcode(route.barcode)

            // No server call is made here. The scan is rejected locally and the error blocks
            // further scans until it is dismissed.
            SkuListScanRoute.NotPartOfRecount -> { // recount mode: warn, don't add, keep scanning
                scannerController?.notifyBadRead?.invoke()
                state = state.copy(scanError = notPartOfRecountMessage)
            }
        }
    }

    /**
     * Scan counting: send the scan to the server, merge the returned outcomes into the payload, then open the
     * quantity editor on the counted line if the selection hasn't changed meanwhile; otherwise only flash it.
     */
    private fun countScannedLine(scanned: String, lineId: String) {
        // This records the selection before the network call. If it differs afterwards, the user
        // picked another line while the scan was in flight, and the result must not steal their
        // open editor.
        val counterSnapshot = state.selectedLineId
        scope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    sbServerRestInventoryCountScan(sbAuthMachinery, taskId, binLocationId, scanned.trim(), countedByUserId)
                }

            when (result) {
                is Either.Right -> {
                    val outcomes = result.value
                    onPayloadChange { it.withScanOutcomes(outcomes) }
                    val edited = lastCountedLine(outcomes)
                    if (state.selectedLineId != counterSnapshot) {
                        // Selection changed while scanning: only flash the counted line.
                        state = state.copy(flashedLineId = edited?.lineId ?: state.flashedLineId)
                    } else {
                        // Commit another open line, then open the counted line with its counted quantity.
                        if (state.selectedLineId != null && state.selectedLineId != lineId) commitEdit()
                        // This falls back to the scanned line when the outcomes report no counted
                        // line.
                        val targeted = edited?.lineId ?: lineId
                        // The text comes from the outcome's counted quantity first, then from the
                        // line's quantity in the payload, and is empty when neither exists.
                        val text =
                            edited?.countedQuantity?.toPlainString()
                                ?: payload?.lines
                                    ?.firstOrNull { it.id == targeted }
                                    ?.countedQuantity
                                    ?.toPlainString()
                                ?: ""
                        state = state.copy(selectedLineId = targeted, editQtyText = text, flashedLineId = edited?.lineId ?: state.flashedLineId)
                    }
                    scannerController?.notifyGoodRead?.invoke()
                }

                is Either.Left -> {
                    state = state.copy(scanError = result.value.toUserMessage(sbAuthMachinery.ctx))
                    scannerController?.notifyBadRead?.invoke()
                }
            }
        }
    }

    /**
     * Barcode scan: resolve via the warehouse SKU-barcode lookup. The found SKU is shown only when the bin
     * can take it; otherwise the policy message is shown. No match / transport error shows feedback.
     */
    private fun lookupScannedBarcode(barcode: String) {
        // This is set before the coroutine starts, so isScanBlocked turns true immediately and a
        // second scan can't start a parallel lookup.
        state = state.copy(isLookingUpBarcode = true)
        scope.launch {
            val result = withContext(Dispatchers.IO) { sbServerRestWarehouseSkuQueries(sbAuthMachinery, warehouseId, barcode = barcode) }

            when (result) {
                is Either.Right -> {
                    val skus = result.value
                    val livePayload = payload
                    val bin = livePayload?.bins?.firstOrNull { it.binLocationId == binLocationId }
                    val binLines = livePayload?.lines?.filter { it.binLocationId == binLocationId } ?: emptyList()
                    if (skus.isEmpty()) {
                        // The barcode fills the `%s` placeholder, so "No product for %s" with
                        // "7041" becomes "No product for 7041".
                        state = state.copy(isLookingUpBarcode = false, scanError = String.format(noProductFoundMessage, barcode))
                        scannerController?.notifyBadRead?.invoke()
                    } else if (!canAddSkuToBin(bin, binLines)) {
                        state = state.copy(isLookingUpBarcode = false, scanError = singleSkuPolicyMessage)
                        scannerController?.notifyBadRead?.invoke()
                    } else {
                        // keep scanning blocked until the sheet is dismissed
                        state = state.copy(isLookingUpBarcode = false, foundSku = skus.first())
                        scannerController?.notifyGoodRead?.invoke()
                    }
                }

                is Either.Left -> {
                    state = state.copy(isLookingUpBarcode = false, scanError = result.value.toUserMessage(sbAuthMachinery.ctx))
                    scannerController?.notifyBadRead?.invoke()
                }
            }
        }
    }

    /** Add the found SKU to this bin, refresh the payload and open the new row's editor. */
    fun addUnexpectedSku(sku: WarehouseSkuQueryResponseItem) {
        // Clearing foundSku first closes the sheet and lifts that part of the scan block before
        // the request starts.
        state = state.copy(foundSku = null)
        scope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    // The line is created with quantity one, counting the unit whose scan found
                    // the SKU.
                    sbServerRestAddInventoryCountLine(
                        sbAuthMachinery,
                        taskId,
                        binLocationId,
                        sku.skuId,
                        BigDecimal.ONE,
                        countedByUserId,
                    )
                }

            when (result) {
                is Either.Right -> {
                    // The payload is re-fetched, so the new line's server id is known. When
                    // fetching fails, fetchPayload has already shown the error and the local
                    // payload stays as it was.
                    fetchPayload()?.let { refreshed ->
                        onPayloadChange { refreshed }
                        val row =
                            refreshed.lines?.firstOrNull {
                                it.binLocationId == binLocationId && it.skuId == sku.skuId
                            }
                        if (row != null) {
                            state =
                                state.copy(
                                    selectedLineId = row.id,
                                    editQtyText = row.countedQuantity?.toPlainString() ?: "1",
                                    flashedLineId = row.id,
                                )
                        }
                    }
                    scannerController?.notifyGoodRead?.invoke()
                }

                is Either.Left -> {
                    state = state.copy(scanError = result.value.toUserMessage(sbAuthMachinery.ctx))
                    scannerController?.notifyBadRead?.invoke()
                }
            }
        }
    }

    /** Mark this empty bin as counted on the server, then navigate back. */
    fun markBinEmpty(bin: InventoryCountTaskBlindBin) {
        scope.launch {
            val result = withContext(Dispatchers.IO) { sbServerRestMarkInventoryCountBinComplete(sbAuthMachinery, bin.id) }

            when (result) {
                is Either.Right -> {
                    // Unlike quantity edits, the bin is marked counted locally only after the
                    // server confirms.
                    onPayloadChange { it.withBinCounted(bin.id) }
                    onBack()
                }

                is Either.Left -> {
                    state = state.copy(scanError = result.value.toUserMessage(sbAuthMachinery.ctx))
                    scannerController?.notifyBadRead?.invoke()
                }
            }
        }
    }

    /** Re-fetch the task payload; on failure shows the error and returns null. */
    private suspend fun fetchPayload(): InventoryCountTaskForCounting? =
        when (val result = withContext(Dispatchers.IO) { sbServerRestGetInventoryCountTaskForCounting(sbAuthMachinery, taskId) }) {
            is Either.Right -> result.value

            is Either.Left -> {
                state = state.copy(scanError = result.value.toUserMessage(sbAuthMachinery.ctx))
                null
            }
        }
}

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

    // The reader stays disabled while isScanBlocked is true.
    EvviLinBarcodeReader(barcodeReaderController, !controller.isScanBlocked) { barcodeData, _ ->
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
