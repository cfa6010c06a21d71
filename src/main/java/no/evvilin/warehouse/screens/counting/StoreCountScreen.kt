/*
 * Builds the counting screen for one store inventory task. It picks a single bin from the payload,
 * binds a SKU list controller to it, and draws a top bar, row statistics, a recount banner, the
 * SKU table and a confirm button. StoreCountScreen keeps the screen state (chosen bin, dialog
 * flags, controller) and derives a summary and the visible lines from the payload. It passes plain
 * values and callbacks to the stateless StoreCountView. Edits reach the caller through
 * onPayloadChange as a transform function, not a new payload.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal
import no.evvilin.warehouse.R
import no.evvilin.warehouse.components.clearFocusOnBackgroundTap
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.ui.theme.EvviLinTheme

/**
 * Store count screen: counts the first bin that has lines, falling back to the first bin.
 */
@Composable
fun StoreCountScreen(
    payload: InventoryCountTaskForCounting,
    onPayloadChange: ((InventoryCountTaskForCounting) -> InventoryCountTaskForCounting) -> Unit,
    countedByUserId: String?,
    sbAuthMachinery: SBAuthMachinery,
    taskId: String,
    warehouseId: String,
    warehouseName: String,
    scope: CoroutineScope,
    barcodeReaderController: HoneywellBarcodeReaderController?,
    onExit: () -> Unit,
) {
    // The first bin, in payload.bins order, whose id matches any line's binLocationId is used;
    // otherwise the first bin; null when bins is empty. Example: bins A and B with lines only on B
    // gives B. The line id list is rebuilt for each bin tested, on every recomposition.
    val currentBin = payload.bins.firstOrNull { it.binLocationId in payload.lines.map { l -> l.binLocationId } }
        ?: payload.bins.firstOrNull()
    // Without a bin, an empty id is passed on to the controller and to visibleBinLines.
    val currentBinLocationId = currentBin?.binLocationId ?: ""

    // These flags use remember, not rememberSaveable, so they survive recomposition but reset on a
    // configuration change.
    var showConfirm by remember { mutableStateOf(false) }
    // Only the confirm dialog's onError sets this here; any non-null value keeps the error dialog
    // open.
    var scanError by remember { mutableStateOf<String?>(null) }

    // The controller gets the same payload and onPayloadChange, and onExit as its onBack. Its
    // state supplies the selection, flash and edit text used further down.
    val skuListController = rememberSkuListController(
        sbAuthMachinery = sbAuthMachinery,
        taskId = taskId,
        warehouseId = warehouseId,
        binLocationId = currentBinLocationId,
        scope = scope,
        barcodeReaderController = barcodeReaderController,
        payload = payload,
        countedByUserId = countedByUserId,
        onPayloadChange = onPayloadChange,
        onBack = onExit,
    )

    // Totals cover all payload lines but only the chosen bin; listOfNotNull passes an empty bin
    // list when there is none.
    val summary = countTaskSummary(
        payload.lines,
        listOfNotNull(currentBin),
    )
    // The recountMode that decides which lines show comes from the summary, so the banner and the
    // filtered list follow the same mode.
    val visibleLines = visibleBinLines(
        payload.lines,
        bins = payload.bins,
        binLocationId = currentBinLocationId,
        recountMode = summary.recountMode,
    )
    val binLocationName = currentBin?.binLocationName ?: ""

    // One LazyListState is shared by SkuCountScanUi and the table, so both work on the same scroll
    // position.
    val listState = rememberLazyListState()
    // It receives the same visibleLines as the table below, so both see one list.
    SkuCountScanUi(
        controller = skuListController,
        barcodeReaderController = barcodeReaderController,
        visibleLines = visibleLines,
        listState = listState,
        binName = binLocationName,
    )

    // Dismissing sets scanError back to null, which removes the dialog on the next recomposition.
    scanError?.let { msg ->
        ScanErrorDialog(message = msg, onDismiss = { scanError = null })
    }

    if (showConfirm) {
        // On success the dialog closes and the screen exits. On failure it closes and its message
        // moves into scanError, so the error dialog takes its place.
        ConfirmTaskDialog(
            sbAuthMachinery = sbAuthMachinery,
            taskId = taskId,
            onDismiss = { showConfirm = false },
            onConfirmed = { showConfirm = false; onExit() },
            onError = { showConfirm = false; scanError = it },
        )
    }

    // Reading controller state here makes this composable recompose when flash, selection or edit
    // text change.
    val state = skuListController.state

    // Back goes through the controller's handleBack instead of calling onExit directly. Confirm
    // only opens the dialog; the confirmation itself runs in ConfirmTaskDialog.
    StoreCountView(
        taskNumber = payload.task.taskNumber,
        progress = payload.task.progress,
        warehouseName = warehouseName,
        totalRows = summary.totalRows,
        countedRows = summary.countedRows,
        flaggedCount = summary.flaggedCount,
        recountMode = summary.recountMode,
        canConfirm = summary.canConfirm,
        visibleLines = visibleLines,
        flashedLineId = state.flashedLineId,
        selectedLineId = state.selectedLineId,
        editQtyText = state.editQtyText,
        listState = listState,
        onBack = { skuListController.handleBack() },
        onSelectLine = skuListController::selectLine,
        onEditQtyTextChange = skuListController::onEditQtyTextChange,
        onEnter = skuListController::onEnter,
        onConfirmTask = { showConfirm = true },
    )
}

/**
 * All data and callbacks arrive as parameters and nothing is remembered here, so the preview can
 * drive it with fixed values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StoreCountView(
    taskNumber: String,
    progress: String,
    warehouseName: String,
    totalRows: Long,
    countedRows: Long,
    flaggedCount: Int,
    recountMode: Boolean,
    canConfirm: Boolean,
    visibleLines: List<InventoryCountTaskBlindLine>,
    flashedLineId: String?,
    selectedLineId: String?,
    editQtyText: String,
    listState: LazyListState,
    onBack: () -> Unit,
    onSelectLine: (String) -> Unit,
    onEditQtyTextChange: (String) -> Unit,
    onEnter: () -> Unit,
    onConfirmTask: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .clearFocusOnBackgroundTap(),
    ) {
        TopAppBar(
            title = {
                Column {
                    Text(
                        stringResource(R.string.inventory_counting_label_task) + " " + taskNumber,
                        fontWeight = FontWeight.Bold,
                    )
                    // A blank warehouse name leaves the bar with the task line only.
                    if (warehouseName.isNotBlank()) {
                        Text(
                            warehouseName,
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    // The navigation slot shows a text label, not an icon.
                    Text(stringResource(R.string.inventory_counting_back))
                }
            },
            actions = {
                CountTaskStatusPill(progress)
                Spacer(Modifier.width(8.dp))
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
        )

        // Pending is total minus counted, e.g. 258 - 200 = 58 in the preview. Nothing clamps it,
        // so it goes negative if counted exceeds total.
        CountTaskStats(
            totalRows = totalRows,
            countedRows = countedRows,
            pendingRows = totalRows - countedRows,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )

        // The banner needs both recount mode and at least one flagged row. flaggedCount is passed
        // twice: once to pick the plural form and once as the format argument.
        if (recountMode && flaggedCount > 0) {
            Text(
                text = pluralStringResource(
                    R.plurals.inventory_counting_recount_banner,
                    flaggedCount,
                    flaggedCount,
                ),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                color = RecountGold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // weight(1f) lets the table take the height left over, which keeps the confirm button at
        // the bottom of the column.
        SkuCountTable(
            visibleLines = visibleLines,
            flashedLineId = flashedLineId,
            selectedLineId = selectedLineId,
            editQtyText = editQtyText,
            listState = listState,
            onSelectLine = onSelectLine,
            onEditQtyTextChange = onEditQtyTextChange,
            onEnter = onEnter,
            modifier = Modifier.weight(1f),
        )

        // The confirm button is removed while a line is selected and stays disabled until
        // canConfirm is true.
        if (selectedLineId == null) {
            Button(
                onClick = onConfirmTask,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                enabled = canConfirm,
            ) {
                Text(stringResource(R.string.inventory_counting_confirm_task))
            }
        }
    }
}

/**
 * Renders the view with fixed data. selectedLineId is null and canConfirm is false, so the confirm
 * button shows but is disabled.
 */
@Preview(showBackground = true)
@Composable
private fun StoreCountViewPreview() {
    // Three lines in one location; the third passes null as its last argument where the others
    // pass a BigDecimal.
    val lines = listOf(
        previewCountLine(
            "line-1",
            "loc-1",
            "BGR564011-50",
            null,
            "Ring 375 Gult Gull 0,5 cy.",
            BigDecimal("84"),
        ),
        previewCountLine(
            "line-2",
            "loc-1",
            "BGR564011-52",
            null,
            "Ring 375 Gult Gull 0,5 cy.",
            BigDecimal("10"),
        ),
        previewCountLine(
            "line-3",
            "loc-1",
            "BGR564011-54",
            null,
            "Ring 375 Gult Gull 0,5 cy.",
            null,
        ),
    )
    EvviLinTheme {
        // The preview keeps its own list state because it has no SkuCountScanUi to share one with.
        val lazyListState = rememberLazyListState()
        StoreCountView(
            taskNumber = "INV124578-01",
            progress = "ONGOING",
            warehouseName = "Fjordheim Senter",
            totalRows = 258,
            countedRows = 200,
            flaggedCount = 0,
            recountMode = false,
            canConfirm = false,
            visibleLines = lines,
            flashedLineId = null,
            selectedLineId = null,
            editQtyText = "",
            listState = lazyListState,
            onBack = {},
            onSelectLine = {},
            onEditQtyTextChange = {},
            onEnter = {},
            onConfirmTask = {},
        )
    }
}
