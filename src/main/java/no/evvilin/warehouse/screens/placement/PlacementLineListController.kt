package no.evvilin.warehouse.screens.placement

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import arrow.core.Either
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.SbServerResponseError
import no.evvilin.warehouse.homeless.toUserMessage

class PlacementLineListController(
    internal val sbAuthMachinery: SBAuthMachinery,
    internal val orderId: String,
    private val mode: PlacementViewMode,
    private val key: String,
    private val scope: CoroutineScope,
    private val scannerController: HoneywellBarcodeReaderController?,
) {
    var state by mutableStateOf(PlacementLineListUiState())
        private set

    var scannerActive = true

    var lines: List<PlacementLine> = emptyList()
    var placedQuantities: Map<String, BigDecimal> = emptyMap()
    var placedByUserId: String = ""

    var onPlacedChange: (((Map<String, BigDecimal>) -> Map<String, BigDecimal>) -> Unit) = {}
    var onBack: () -> Unit = {}

    var invalidScanMessage: String = ""
    var ambiguousScanMessage: String = ""
    var invalidQuantityMessage: String = ""

    val isScanBlocked: Boolean get() = state.scanError != null || state.isSaving

    fun selectLine(lineId: String) {
        if (isScanBlocked) return
        if (state.selectedLineId == lineId) return
        // Only lines shown for this mode and key can be selected.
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

    fun onEnter() {
        if (isScanBlocked) return
        val movedLineId = state.selectedLineId
        commitEdit {
            state = state.copy(
                selectedLineId = null,
                editQtyText = "",
                flashLineId = movedLineId,
            )
        }
    }

    private fun commitEdit(onComplete: () -> Unit) {
        val selectedLineId = state.selectedLineId
        val selectedLine = lines.firstOrNull { it.id == selectedLineId }
        // With no selection, an unknown line or blank text, nothing is saved and onComplete runs
        // at once.
        if (selectedLineId == null || selectedLine == null || state.editQtyText.isBlank()) {
            onComplete()
            return
        }
        val newQty = state.editQtyText.toBigDecimalOrNull()
        // A bad quantity sets an error and skips onComplete, so the selection, flash or back step
        // that asked for the commit does not happen.
        if (newQty == null || !canCommitPlacedQty(state.editQtyText, selectedLine.quantityToPlace)) {
            state = state.copy(scanError = invalidQuantityMessage)
            return
        }

        val currentPlaced = placedQuantities[selectedLineId]
        // compareTo ignores scale, so "5" and "5.00" count as the same quantity and no save is
        // sent.
        if (currentPlaced != null && newQty.compareTo(currentPlaced) == 0) {
            onComplete()
            return
        }

        // While saving, isScanBlocked is true, so scans, Enter, Back and line selection are
        // ignored until the server answers.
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
                    // On failure the selection and typed text stay, so the user can dismiss the
                    // error and retry.
                    state = state.copy(
                        isSaving = false,
                        scanError = result.value.toUserMessage(sbAuthMachinery.ctx),
                    )
                }

                is Either.Right -> {
                    // The quantity the server returns is stored, not the typed value, and the
                    // parent gets the same update through its updater.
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

    fun handleBack() {
        if (isScanBlocked) return
        // A pending edit is saved before leaving; if saving fails, the screen stays.
        commitEdit {
            state = state.copy(selectedLineId = null, editQtyText = "")
            onBack()
        }
    }

    fun clearFlash() {
        state = state.copy(flashLineId = null)
    }

    fun dismissScanError() {
        state = state.copy(scanError = null)
    }

    fun onScan(scanned: String) {
        scope.launch {
            // Checked inside the coroutine, so the block state is read when the scan is handled,
            // not when it arrived.
            if (isScanBlocked || !scannerActive) return@launch

            when (val route = routePlacementDetailScan(scanned, mode, key, lines)) {
                PlacementDetailScanRoute.Invalid -> {
                    rejectScan(invalidScanMessage)
                }
                PlacementDetailScanRoute.Ambiguous -> {
                    rejectScan(ambiguousScanMessage)
                }
                PlacementDetailScanRoute.ConfirmCurrent -> {
                    scannerController?.notifyGoodRead?.invoke()
                }
                is PlacementDetailScanRoute.SelectLine -> {
                    scannerController?.notifyGoodRead?.invoke()
                    selectLine(route.lineId)
                    // The flash is set even when selectLine returned early, for example when the
                    // line was already selected.
                    state = state.copy(flashLineId = route.lineId)
                }
            }
        }
    }

    private fun rejectScan(message: String) {
        scannerController?.notifyBadRead?.invoke()
        state = state.copy(scanError = message)
    }
}
