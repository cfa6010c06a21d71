/*
 * Builds the per-bin counting screen for an inventory count task. SkuListScreen gets a controller
 * from rememberSkuListController and derives the bin, its display name, recount mode and the
 * visible lines from the payload. It then passes plain values and controller method references to
 * SkuListView. SkuListView holds no state of its own: it draws SkuListHeader and then either an
 * empty-bin message with an optional confirm button or the SkuCountTable. SkuCountScanUi and the
 * table share one LazyListState, and the private preview functions drive SkuListView directly with
 * fixed lines and no controller.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import no.evvilin.warehouse.R
import no.evvilin.warehouse.components.clearFocusOnBackgroundTap
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.ui.theme.EvviLinTheme
import java.math.BigDecimal

/**
 * onPayloadChange receives an updater function from payload to payload rather than a finished
 * payload, so the owner of the payload applies each change to its current value.
 */
@Composable
fun SkuListScreen(
    binLocationId: String,
    payload: InventoryCountTaskForCounting,
    onPayloadChange: (((InventoryCountTaskForCounting) -> InventoryCountTaskForCounting) -> Unit),
    countedByUserId: String?,
    sbAuthMachinery: SBAuthMachinery,
    taskId: String,
    warehouseId: String,
    scope: CoroutineScope,
    barcodeReaderController: HoneywellBarcodeReaderController?,
    onBack: () -> Unit,
    onSwitchBin: (String) -> Unit
) {
    // The arguments are positional, so their order must match rememberSkuListController's
    // parameter list; swapping them could hand values to the wrong same-typed String parameters,
    // such as taskId, warehouseId and binLocationId.
    val controller = rememberSkuListController(
        sbAuthMachinery, taskId, warehouseId, binLocationId, scope, barcodeReaderController,
        payload, onPayloadChange, onBack, onSwitchBin, countedByUserId,
    )
    // Controller state supplies the flashed line, the selected line and the quantity being edited;
    // everything else below comes from the payload.
    val state = controller.state
    // Recount mode is decided from every line in the payload, not only this bin's lines.
    val recountMode = isRecountMode(payload.lines)
    // The bin may be missing from payload.bins; then the header shows the raw binLocationId,
    // skuPolicy becomes "", and both empty-bin flags below are false.
    val bin = payload.bins.find { it.binLocationId == binLocationId }
    val binName = bin?.binLocationName ?: binLocationId
    // Which lines show depends on recountMode, so the same bin can list fewer lines during a
    // recount.
    val visibleLines = visibleBinLines(payload.lines, payload.bins, binLocationId, recountMode)
    // All lines for this bin, not only the visible ones
    val allLinesForBin = payload.lines.filter { it.binLocationId == binLocationId }
    // One list state is shared by SkuCountScanUi and the table, so both work on the same list
    // position.
    val listState = rememberLazyListState()
    SkuCountScanUi(controller, barcodeReaderController, visibleLines, listState, binName)
    // isEmptyBin uses allLinesForBin, so a bin whose lines are all hidden in recount mode shows an
    // empty table, not the empty-bin message. The confirm button is offered only for a known bin
    // whose status is not "COUNTED", and onConfirmEmptyBin does nothing when the bin is null.
    SkuListView(
        binName = binName,
        taskNumber = payload.task.taskNumber,
        skuPolicy = bin?.skuPolicy ?: "",
        recountMode = recountMode,
        isEmptyBin = bin != null && allLinesForBin.isEmpty(),
        emptyBinConfirmable = bin != null && bin.status != "COUNTED",
        visibleLines = visibleLines,
        flashedLineId = state.flashedLineId,
        selectedLineId = state.selectedLineId,
        editQtyText = state.editQtyText,
        listState = listState,
        onBack = controller::handleBack,
        onSelectLine = controller::selectLine,
        onEditQtyTextChange = controller::onEditQtyTextChange,
        onEnter = controller::onEnter,
        onConfirmEmptyBin = { bin?.let(controller::markBinEmpty) },
    )
}

/**
 * Every value and callback comes from the caller, which is why the previews can render it without
 * a controller.
 */
@Composable
internal fun SkuListView(
    binName: String,
    taskNumber: String,
    skuPolicy: String,
    recountMode: Boolean,
    isEmptyBin: Boolean,
    emptyBinConfirmable: Boolean,
    visibleLines: List<InventoryCountTaskBlindLine>,
    flashedLineId: String?,
    selectedLineId: String?,
    editQtyText: String?,
    listState: LazyListState,
    onBack: () -> Unit,
    onSelectLine: (String) -> Unit,
    onEditQtyTextChange: (String) -> Unit,
    onEnter: () -> Unit,
    onConfirmEmptyBin: () -> Unit,
) {
    // clearFocusOnBackgroundTap sits on the root Column so it covers the whole screen area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .clearFocusOnBackgroundTap(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SkuListHeader(
            binName = binName,
            taskNumber = taskNumber,
            skuPolicy = skuPolicy,
            recountMode = recountMode,
            onBack = onBack,
        )
        // When isEmptyBin is true, visibleLines, the selection and the edit text are ignored and
        // the table is not drawn.
        if (isEmptyBin) {
            // weight(1f) takes the height left below the header, so the message is centred in that
            // space and the button sits beneath it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.inventory_counting_empty_bin_title),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // An empty Spacer with top padding makes an 8 dp gap between the title and the
                // hint.
                Spacer(modifier = Modifier.padding(top = 8.dp))
                Text(
                    text = stringResource(R.string.inventory_counting_empty_bin_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SecondaryText,
                )
            }
            // Once the bin is COUNTED, or the bin is unknown, only the message remains, so it
            // cannot be confirmed twice from here.
            if (emptyBinConfirmable) {
                Button(
                    onClick = onConfirmEmptyBin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    content = ComposableSingletonsSkuListContentScreen.confirmEmptyBinText,
                )
            }
        } else {
            // A null editQtyText becomes "" through orEmpty, so the table always gets a string;
            // weight(1f) lets the table fill the remaining height and scroll inside it.
            SkuCountTable(
                visibleLines       = visibleLines,
                flashedLineId      = flashedLineId,
                selectedLineId     = selectedLineId,
                editQtyText        = editQtyText.orEmpty(),
                listState          = listState,
                onSelectLine       = onSelectLine,
                onEditQtyTextChange = onEditQtyTextChange,
                onEnter            = onEnter,
                modifier           = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws a top bar with the bin name, the back button and an optional recount badge, then a row of
 * task statistics.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SkuListHeader(
    binName: String,
    taskNumber: String,
    skuPolicy: String,
    recountMode: Boolean,
    onBack: () -> Unit,
) {
    // The match ignores case, so "mixed" and "MIXED" give the same label; "" or any other value
    // gives null, which hides the policy statistic.
    val policyLabel = when (skuPolicy.uppercase()) {
        "SINGLE" -> stringResource(R.string.inventory_counting_sku_policy_single)
        "MIXED" -> stringResource(R.string.inventory_counting_sku_policy_mixed)
        else -> null
    }
    // Zero window insets keep the bar from adding system-bar padding of its own.
    TopAppBar(
        title = {
            Text(
                text = stringResource(R.string.inventory_counting_bin_header, binName),
                fontWeight = FontWeight.Bold
            )
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // A null content description means accessibility services get no label for the
                // back icon.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
        },
        actions = {
            if (recountMode) {
                // The badge appears only in recount mode; the Spacer's end padding keeps it 8 dp
                // from the bar's edge.
                RecountBadge()
                Spacer(modifier = Modifier.padding(end = 8.dp))
            }
        },
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.White,
        ),
    )
    // Each statistic has weight 1, so with a policy label the two share the width equally; without
    // one, the task number takes the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        CountTaskStat(
            title = stringResource(R.string.inventory_counting_label_task),
            value = taskNumber,
            modifier = Modifier.weight(1f)
        )
        if (policyLabel != null) {
            CountTaskStat(
                title = stringResource(R.string.inventory_counting_label_sku_policy),
                value = policyLabel,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * The caller's modifier comes first, so the gold background and inner padding are added after
 * whatever the caller supplies.
 */
@Composable
fun RecountBadge(modifier: Modifier = Modifier) {
    Text(
        text = stringResource(R.string.inventory_counting_recount_badge),
        style = MaterialTheme.typography.bodySmall,
        fontWeight = FontWeight.Medium,
        color = Color.White,
        modifier = modifier
            .background(RecountGold, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

// ─── Previews ───────────────────────────────────────────────────────────────

@Composable
private fun SkuListViewPreviewPrefilled() {
    // Covers a mixed-policy bin with two counted lines and one with a null countedQuantity, with
    // nothing selected.
    val lines = listOf(
        previewCountLine("line-1", "loc-1", "BGR564011-50", productName = "Ring 375 Gult Gull 0,5 cy.", countedQuantity = BigDecimal("84")),
        previewCountLine("line-2", "loc-1", "BGR564011-52", productName = "Ring 375 Gult Gull 0,5 cy.", countedQuantity = BigDecimal("10")),
        previewCountLine("line-3", "loc-1", "BGR564011-54", productName = "Ring 375 Gult Gull 0,5 cy.", countedQuantity = null),
    )
    // The theme wrapper is needed so MaterialTheme typography resolves as it does in the app.
    EvviLinTheme {
        SkuListView(
            binName = "A001-01-01-06",
            taskNumber = "INV10006-01",
            skuPolicy = "MIXED",
            recountMode = false,
            isEmptyBin = false,
            emptyBinConfirmable = false,
            visibleLines = lines,
            flashedLineId = null,
            selectedLineId = null,
            editQtyText = "",
            listState = rememberLazyListState(),
            onBack = {},
            onSelectLine = {},
            onEditQtyTextChange = {},
            onEnter = {},
            onConfirmEmptyBin = {},
        )
    }
}

/**
 * Shows line-2 selected, with edit text "10" matching its counted quantity, as when a line is
 * first opened for editing.
 */
@Composable
private fun SkuListViewPreviewSelected() {
    val lines = listOf(
        previewCountLine("line-1", "loc-1", "BGR564011-50", productName = "Ring 375 Gult Gull 0,5 cy.", countedQuantity = BigDecimal("84")),
        previewCountLine("line-2", "loc-1", "BGR564011-52", productName = "Ring 375 Gult Gull 0,5 cy.", countedQuantity = BigDecimal("10")),
    )
    EvviLinTheme {
        SkuListView(
            binName = "A001-01-01-06",
            taskNumber = "INV10006-01",
            skuPolicy = "MIXED",
            recountMode = false,
            isEmptyBin = false,
            emptyBinConfirmable = false,
            visibleLines = lines,
            flashedLineId = null,
            selectedLineId = "line-2",
            editQtyText = "10",
            listState = rememberLazyListState(),
            onBack = {},
            onSelectLine = {},
            onEditQtyTextChange = {},
            onEnter = {},
            onConfirmEmptyBin = {},
        )
    }
}

/**
 * Shows a confirmable empty SINGLE-policy bin; editQtyText can be null here because the empty-bin
 * branch never reads it.
 */
@Composable
private fun SkuListViewPreviewEmptyBin() {
    EvviLinTheme {
        SkuListView(
            binName = "A001-01-01-07",
            taskNumber = "INV10006-01",
            skuPolicy = "SINGLE",
            recountMode = false,
            isEmptyBin = true,
            emptyBinConfirmable = true,
            visibleLines = emptyList(),
            flashedLineId = null,
            selectedLineId = null,
            editQtyText = null,
            listState = rememberLazyListState(),
            onBack = {},
            onSelectLine = {},
            onEditQtyTextChange = {},
            onEnter = {},
            onConfirmEmptyBin = {},
        )
    }
}
