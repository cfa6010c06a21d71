/*
 * Shows a placement order as either a per-bin or a per-product table, with order stats, a mode
 * switch and a confirm button, and routes barcode scans to a scan handler.
 * PlacementOrderOverviewScreen is the stateful entry point. On every recomposition it derives the
 * summary and both row lists from the raw lines and placed quantities, owns the scan-error state
 * and wires up the reader. It then hands the derived data to the stateless
 * PlacementOrderOverviewView, which only renders and reports taps upward through onModeChange,
 * onOpenDetail, onConfirm and onExit. Each table's header and row composables use matching column
 * weights so cells line up under their titles.
 */
package no.evvilin.warehouse.screens.placement

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.EvviLinBarcodeReader
import no.evvilin.warehouse.ui.theme.EvviLinTheme
import java.math.BigDecimal

/**
 * Row splits width in proportion to these weights, so with 1.3, 1 and 1 the bin column gets 1.3 /
 * 3.3, about 39 percent of the padded row width. The bin header and bin rows both read these
 * constants, which keeps them aligned. The product table repeats the same numbers as literals and
 * does not follow changes made here.
 */
private const val BIN_COL_WEIGHT = 1.3f
private const val SKU_COL_WEIGHT = 1f
private const val STATUS_COL_WEIGHT = 1f

/**
 * Stateful wrapper that builds the table data, owns the scan error and reader wiring, and passes
 * everything else through to PlacementOrderOverviewView. scannerActive defaults to true, so a
 * caller that never passes it gets a live reader whenever no error dialog is open.
 */
@Composable
fun PlacementOrderOverviewScreen(
    mode: PlacementViewMode,
    onModeChange: (PlacementViewMode) -> Unit,
    orderNumber: String,
    orderStatus: String,
    lines: List<PlacementLine>,
    placedQuantities: Map<String, BigDecimal>,
    barcodeReaderController: HoneywellBarcodeReaderController?,
    scannerActive: Boolean = true,
    onOpenDetail: (String) -> Unit,
    onConfirm: () -> Unit,
    onExit: () -> Unit,
) {
    // These run on every recomposition rather than inside remember, so they always match the
    // current lines and placedQuantities. The summary also decides whether the confirm button is
    // enabled.
    val summary = placementOrderSummary(lines, placedQuantities)
    val binStatusRows = placementBinRows(lines, placedQuantities)
    val productRows = placementProductRows(lines, placedQuantities)

    val coroutineScope = rememberCoroutineScope()
    // Holds the text of the last rejected scan, with null meaning no error. While it is non-null
    // the error dialog is shown.
    val scanError = remember { mutableStateOf<String?>(null) }
    // The text is resolved here because stringResource can only be called during composition, not
    // from the coroutine that handles a scan. It follows the mode: bin wording for BY_BIN, product
    // wording for any other mode.
    val invalidScanMessage = stringResource(
        if (mode == PlacementViewMode.BY_BIN) {
            R.string.placement_invalid_bin_overview_scan
        } else {
            R.string.placement_invalid_product_overview_scan
        },
    )
    // Latest values for the scan callback, which outlives a single composition
    val currentMode = rememberUpdatedState(mode)
    val currentLines = rememberUpdatedState(lines)
    val currentInvalidScanMessage = rememberUpdatedState(invalidScanMessage)
    val currentOnOpenDetail = rememberUpdatedState(onOpenDetail)
    // Without these wrappers the reader callback would keep the mode, lines and callback captured
    // by the composition that first created it. A scan made after switching views would then still
    // see the old mode.
    val currentScannerActive = rememberUpdatedState(scannerActive)

    // The system back gesture takes the same route as the top bar arrow, so both leave through
    // onExit.
    BackHandler { onExit() }

    // The reader is enabled only when the caller marks it active and no error is pending. A
    // rejected scan therefore blocks further scans until the dialog is dismissed.
    EvviLinBarcodeReader(
        controller = barcodeReaderController,
        scannerEnabled = scanError.value == null && scannerActive,
    ) { barcodeValue, _ ->
        coroutineScope.launch {
            placementOrderScan(
                barcodeData = barcodeValue,
                barcodeReaderController = barcodeReaderController,
                scanError = scanError,
                currentScannerActive = currentScannerActive,
                currentMode = currentMode,
                currentLines = currentLines,
                currentOpenDetail = currentOnOpenDetail,
                currentInvalidMessage = currentInvalidScanMessage,
            )
        }
    }

    // Dismissing resets scanError to null, which closes the dialog and turns the reader back on in
    // the same recomposition.
    scanError.value?.let { message ->
        PlacementScanErrorDialog(message = message, onDismiss = { scanError.value = null })
    }

    // The view receives both row lists regardless of mode, so switching mode needs no new data
    // from the caller.
    PlacementOrderOverviewView(
        mode = mode,
        onModeChange = onModeChange,
        orderNumber = orderNumber,
        orderStatus = orderStatus,
        summary = summary,
        rows = binStatusRows,
        products = productRows,
        onOpenDetail = onOpenDetail,
        onConfirm = onConfirm,
        onExit = onExit,
    )
}

/**
 * Stateless layout that stacks the top bar, mode selector, stats, hint, table header, scrolling
 * rows and confirm button in one column. The mode picks which hint, header and row list appear.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlacementOrderOverviewView(
    mode: PlacementViewMode,
    onModeChange: (PlacementViewMode) -> Unit,
    orderNumber: String,
    orderStatus: String,
    summary: PlacementOrderSummary,
    rows: List<PlacementBinRow>,
    products: List<PlacementProductRow>,
    onOpenDetail: (String) -> Unit,
    onConfirm: () -> Unit,
    onExit: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.White),
    ) {
        // Insets are zeroed so the bar adds no padding of its own for system bars.
        TopAppBar(
            windowInsets = WindowInsets(0, 0, 0, 0),
            title = {
                Text(
                    "${stringResource(R.string.placement_label_placement_order)} $orderNumber",
                    fontWeight = FontWeight.Bold,
                )
            },
            navigationIcon = {
                IconButton(onClick = onExit) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.back_text),
                    )
                }
            },
            actions = {
                PlacementStatusPill(orderStatus)
                Spacer(Modifier.width(8.dp))
            },
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.White,
                ),
        )

        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) {
            // Creates one button per enum entry, in declaration order. index and count give the
            // first and last buttons their rounded outer corners. Any entry other than BY_BIN gets
            // the product label, so an added mode would need its own label here.
            PlacementViewMode.entries.forEachIndexed { index, selectedMode ->
                val selected = mode == selectedMode
                SegmentedButton(
                    selected = selected,
                    onClick = { onModeChange(selectedMode) },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = PlacementViewMode.entries.size),
                ) {
                    Text(
                        text =
                            stringResource(
                                if (selectedMode == PlacementViewMode.BY_BIN) {
                                    R.string.placement_view_by_bin
                                } else {
                                    R.string.placement_view_by_product
                                },
                            ),
                    )
                }
            }
        }

        PlacementOrderStats(summary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

        Text(
            text =
                stringResource(
                    if (mode == PlacementViewMode.BY_BIN) {
                        R.string.placement_bin_list_hint
                    } else {
                        R.string.placement_product_list_hint
                    },
                ),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = PlacementSecondaryText,
            style = MaterialTheme.typography.bodySmall,
        )

        // The header chosen here must match the row list chosen in the LazyColumn below for the
        // same mode, or the titles would sit over the wrong cells.
        if (mode == PlacementViewMode.BY_BIN) {
            PlacementBinTableHeader()
        } else {
            PlacementProductTableHeader()
        }

        // weight(1f) gives the list all the height left after the fixed parts. The list scrolls
        // inside that space and the confirm button stays at the bottom of the screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
        ) {
            if (mode == PlacementViewMode.BY_BIN) {
                // Lazy list keys must be unique, and Compose throws on a duplicate, so each bin
                // name may appear in only one row. A tap passes the bin name to onOpenDetail.
                items(rows, key = { it.binLocationName }) { row ->
                    PlacementBinRowItem(
                        row = row,
                        onClick = { onOpenDetail(row.binLocationName) },
                    )
                }
            } else {
                // In product mode the same onOpenDetail receives the SKU instead of a bin name, so
                // the meaning of the string depends on the mode. SKUs serve as keys here and must
                // likewise be unique.
                items(products, key = { it.skuNumber }) { row ->
                    PlacementProductRowItem(
                        row = row,
                        onClick = { onOpenDetail(row.skuNumber) },
                    )
                }
            }
        }

        // Confirm stays disabled until summary.allPlaced is true, so a batch cannot be confirmed
        // part-way.
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            enabled = summary.allPlaced,
        ) {
            Text(stringResource(R.string.placement_confirm_batch_placement))
        }
    }
}

/**
 * Uses the same weights as PlacementBinRowItem so each title sits over its cells. The quantity
 * title is end-aligned to match the numbers beneath it.
 */
@Composable
private fun PlacementBinTableHeader() {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(PlacementTableHeaderBg)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = stringResource(R.string.placement_label_bin_location),
            modifier = Modifier.weight(BIN_COL_WEIGHT),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.placement_col_sku),
            modifier = Modifier.weight(SKU_COL_WEIGHT),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.placement_col_placed_qty),
            modifier = Modifier.weight(STATUS_COL_WEIGHT),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * The whole row is clickable. Padding is applied after clickable, so the touch area includes the
 * padding.
 */
@Composable
internal fun PlacementBinRowItem(
    row: PlacementBinRow,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(BIN_COL_WEIGHT),
        ) {
            Text(
                text = row.binLocationName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
            )
            // A blank zone name is skipped, so a row without a zone keeps a single line under the
            // bin name.
            if (row.warehouseZoneName.isNotBlank()) {
                Text(
                    text = row.warehouseZoneName,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                )
            }
        }
        // A null singleSkuNumber falls back to the localized multiple label.
        Text(
            text = row.singleSkuNumber ?: stringResource(R.string.placement_sku_multiple),
            modifier = Modifier.weight(SKU_COL_WEIGHT),
            style = MaterialTheme.typography.bodyMedium,
        )
        PlacementProgressLabel(
            status = row.status,
            quantity = row.placedQtyTotal,
            modifier = Modifier.weight(STATUS_COL_WEIGHT),
        )
    }
}

/**
 * Two-line, end-aligned cell showing the quantity on top and the status text below, coloured by
 * status. Both tables use it.
 */
@Composable
private fun PlacementProgressLabel(
    status: PlacementBinStatus,
    quantity: BigDecimal,
    modifier: Modifier = Modifier,
) {
    // when is used here as an expression over the enum, so a new PlacementBinStatus value will not
    // compile until it gets a string and a colour here. PENDING takes the theme's error colour.
    val (textRes, color) =
        when (status) {
            PlacementBinStatus.PLACED -> R.string.placement_bin_status_placed to PlacementSuccessGreen
            PlacementBinStatus.PENDING -> R.string.placement_bin_status_pending to MaterialTheme.colorScheme.error
            PlacementBinStatus.NOT_PLACED -> R.string.placement_bin_status_not_placed to Color.Gray
        }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.End,
    ) {
        // NOT_PLACED shows a dash instead of a number. toPlainString avoids exponent notation:
        // BigDecimal("1E+1") prints as "10", not "1E+1".
        Text(
            text = if (status == PlacementBinStatus.NOT_PLACED) "-" else quantity.toPlainString(),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = stringResource(textRes),
            style = MaterialTheme.typography.bodySmall,
            color = color,
        )
    }
}

/**
 * The literal weights 1.3, 1 and 1 match those in PlacementProductRowItem, so a change must be
 * made in both places.
 */
@Composable
private fun PlacementProductTableHeader() {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(PlacementTableHeaderBg)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(stringResource(R.string.placement_col_sku), modifier = Modifier.weight(1.3f), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.placement_bins), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text(
            stringResource(R.string.placement_col_placed_qty),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
internal fun PlacementProductRowItem(
    row: PlacementProductRow,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike the zone in bin rows, productName is shown without a blank check, so product rows
        // always take two lines.
        Column(modifier = Modifier.weight(1.3f)) {
            Text(row.skuNumber, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(
                row.productName,
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
        }
        // The bin count appears as a plain integer under the bins title.
        Text(row.binCount.toString(), modifier = Modifier.weight(1f))
        PlacementProgressLabel(
            status = row.status,
            quantity = row.placedQuantity,
            modifier = Modifier.weight(1f),
        )
    }
}

@Preview
@Composable
private fun PlacementOrderOverviewViewPreview() {
    // Lines l1 and l2 share bin A001-01-01-01, while l3 and l4 each have a bin of their own. The
    // preview data therefore includes a bin holding two SKUs next to single-SKU bins.
    val lines =
        listOf(
            previewPlacementLine(
                id = "l1",
                skuNumber = "Multiple-A",
                quantityToPlace = "9",
                proposedBinLocationName = "A001-01-01-01",
            ),
            previewPlacementLine(
                id = "l2",
                skuNumber = "Multiple-B",
                quantityToPlace = "9",
                proposedBinLocationName = "A001-01-01-01",
            ),
            previewPlacementLine(
                id = "l3",
                skuNumber = "BTG214544",
                quantityToPlace = "5",
                proposedBinLocationName = "A001-08-02-02",
            ),
            previewPlacementLine(
                id = "l4",
                skuNumber = "BGH98104-45",
                quantityToPlace = "12",
                proposedBinLocationName = "A001-08-04-01",
            ),
        )
    // Keyed by the same strings as the line ids. l1 and l4 are given quantities equal to their
    // quantityToPlace, while l2 and l3 have no entry at all.
    val placedQuantities =
        mapOf(
            "l1" to BigDecimal("9"),
            "l4" to BigDecimal("12"),
        )
    // Rows and the summary come from the same functions the screen uses, so the preview shows
    // derived data. Only the stateless view is rendered, so no barcode reader or error dialog is
    // involved.
    EvviLinTheme {
        val mode = PlacementViewMode.BY_BIN
        val productRows = placementProductRows(lines = lines, placedQuantities = placedQuantities)
        val summary = placementOrderSummary(lines = lines, placedQuantities = placedQuantities)
        val binRows = placementBinRows(lines = lines, placedQuantities = placedQuantities)
        PlacementOrderOverviewView(
            mode = mode,
            onModeChange = {},
            orderNumber = "PL10001",
            orderStatus = "OPEN",
            summary = summary,
            rows = binRows,
            products = productRows,
            onOpenDetail = {},
            onConfirm = {},
            onExit = {},
        )
    }
}
