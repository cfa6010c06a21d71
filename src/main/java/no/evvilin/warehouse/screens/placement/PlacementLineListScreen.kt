/*
 * Shows the line list for one placement selection, which is a single product or a single bin
 * chosen by `selectionKey`, and hands scanning, selection and quantity editing to a remembered
 * controller. The lines are filtered for the mode and key, then sorted once. The same sorted list
 * and scroll state go to both the scan layer and the table, so both work from one ordering. Placed
 * quantities belong to the caller and are only read here. Changes go back through
 * `onPlacedChange`, which the controller receives and which takes a function from the old quantity
 * map to the new one.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import java.math.BigDecimal

/**
 * If no line matches the selection, `sortedLines` is empty and the header falls back to empty text
 * rather than failing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlacementLineListScreen(
    mode: PlacementViewMode,
    selectionKey: String,
    orderId: String,
    orderNumber: String,
    placedByUserId: String,
    lines: List<PlacementLine>,
    placedQuantities: Map<String, BigDecimal>,
    onPlacedChange: ((Map<String, BigDecimal>) -> Map<String, BigDecimal>) -> Unit,
    sbAuthMachinery: SBAuthMachinery,
    scope: CoroutineScope,
    barcodeReaderController: HoneywellBarcodeReaderController?,
    scannerActive: Boolean = true,
    onBack: () -> Unit,
) {
    // The controller receives every input, including `onBack` and `onPlacedChange`, so the back
    // button and quantity edits run through it rather than being handled here directly.
    val controller = rememberPlacementLineListController(
        sbAuthMachinery = sbAuthMachinery,
        orderId = orderId,
        mode = mode,
        selectionKey = selectionKey,
        scope = scope,
        barcodeReaderController = barcodeReaderController,
        lines = lines,
        placedQuantities = placedQuantities,
        placedByUserId = placedByUserId,
        onPlacedChange = onPlacedChange,
        onBack = onBack,
    )

    // Sorts by a mode-dependent key first and by line id second, so lines with equal keys keep a
    // fixed order across recompositions. For example, with BY_PRODUCT and bins B-01, A-02, A-02
    // (ids 7 and 3), the order becomes A-02#3, A-02#7, B-01. `remember(mode)` keeps the selector
    // lambda until the mode changes.
    val sortedLines =
        placementDetailLines(
            lines = lines,
            mode = mode,
            key = selectionKey,
        ).sortedWith(
            compareBy<PlacementLine>(
                remember(mode) {
                    { line: PlacementLine ->
                        when (mode) {
                            // Product selection: within lines, show BIN order.
                            PlacementViewMode.BY_PRODUCT -> line.proposedBinLocationName
                            // Bin selection: within lines, show SKU order.
                            PlacementViewMode.BY_BIN -> line.skuNumber
                        }
                    }
                },
                remember { { line: PlacementLine -> line.id } },
            ),
        )

    // This one list state is passed to both the scan UI and the table, so they act on the same
    // scroll position.
    val listState = rememberLazyListState()
    // Selection, flash and edit text are read from this controller state, not from local state.
    val ui = controller.state

    // Receives the same sorted list as the table, so any line it locates from a scan matches what
    // is displayed.
    PlacementLineScanUi(
        controller = controller,
        barcodeReaderController = barcodeReaderController,
        visibleLines = sortedLines,
        listState = listState,
        scannerActive = scannerActive,
    )

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.White)
                .clearFocusOnBackgroundTap(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopAppBar(
            title = {
                Text(
                    text = selectionKey,
                    fontWeight = FontWeight.Bold,
                )
            },
            navigationIcon = {
                IconButton(
                    onClick = controller::handleBack,
                    enabled = !controller.isScanBlocked,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.common_back),
                    )
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White,
                ),
        )

        val firstLine = sortedLines.firstOrNull()
        if (mode == PlacementViewMode.BY_PRODUCT) {
            Text(
                text = firstLine?.productName.orEmpty(),
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        } else {
            // The policy is matched without regard to case, so "single" and "Single" both use the
            // localized SINGLE label. Any other value is shown as stored, and a missing first line
            // gives an empty value.
            val skuPolicy =
                when (firstLine?.binSkuPolicy.orEmpty().uppercase()) {
                    "SINGLE" -> stringResource(R.string.placement_sku_policy_single)
                    "MIXED" -> stringResource(R.string.placement_sku_policy_mixed)
                    else -> firstLine?.binSkuPolicy.orEmpty()
                }

            PlacementStat(
                label = stringResource(R.string.placement_label_sku_policy),
                value = skuPolicy,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }

        // The order number is shown in both modes, under the product name or the SKU policy.
        PlacementStat(
            label = stringResource(R.string.placement_label_placement_order),
            value = orderNumber,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )

        Text(
            text =
                when (mode) {
                    PlacementViewMode.BY_BIN ->
                        stringResource(R.string.placement_bin_detail_hint)
                    PlacementViewMode.BY_PRODUCT ->
                        stringResource(R.string.placement_product_detail_hint)
                },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            color = PlacementSecondaryText,
            style = MaterialTheme.typography.bodySmall,
        )

        // `weight(1f)` lets the table take whatever height is left below the header rows inside
        // the column.
        PlacementLineTable(
            visibleLines = sortedLines,
            placedQuantities = placedQuantities,
            flashedLineId = ui.flashedLineId,
            selectedLineId = ui.selectedLineId,
            editQtyText = ui.editQtyText,
            listState = listState,
            onSelectLine = controller::selectLine,
            onEditQtyTextChange = controller::onEditQtyTextChange,
            onEnter = controller::onEnter,
            modifier = Modifier.weight(1f),
            mode = mode,
        )
    }
}
