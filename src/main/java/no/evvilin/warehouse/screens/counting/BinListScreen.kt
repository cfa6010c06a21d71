/*
 * Shows the bin list for an inventory count task and turns barcode scans into bin navigation.
 * BinListScreen derives a summary and list rows from the payload on each composition. It matches
 * scans against the bins that appear as rows and keeps two pieces of dialog state: a scan error
 * message and a confirm flag. The error message is shown in a dialog and also disables the scanner
 * while it is set. BinListView is stateless: it draws the bar, stats, header, a lazy list of
 * BinRowItem rows and the confirm button, and reports clicks back through callbacks.
 */
package no.evvilin.warehouse.screens.counting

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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.math.BigDecimal
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import no.evvilin.warehouse.homeless.SBAuthMachinery
import no.evvilin.warehouse.homeless.EvviLinBarcodeReader
import no.evvilin.warehouse.ui.theme.EvviLinTheme

/**
 * The header and every row share these weights so their columns line up; the bin column gets 1.3 /
 * 3.3 ≈ 39% of the width and the other two about 30% each.
 */
private const val BIN_COL_WEIGHT = 1.3f
private const val SKU_COL_WEIGHT = 1.0f
private const val STATUS_COL_WEIGHT = 1.0f

@Composable
fun BinListScreen(
  payload: InventoryCountTaskForCounting,
  barcodeReaderController: HoneywellBarcodeReaderController?,
  sbAuthMachinery: SBAuthMachinery,
  taskId: String,
  onOpenBin: (String) -> Unit,
  onExit: () -> Unit,
) {
  // Neither value is remembered, so both are rebuilt from the payload on every recomposition.
  val summary = countTaskSummary(payload.lines, payload.bins)
  val rows = binListRows(payload.bins, payload.lines)
  val scope = rememberCoroutineScope()
  // A non-null scanError both shows the error dialog and switches the reader off, because
  // scannerEnabled is scanError == null; failures from ConfirmTaskDialog are routed here too.
  var scanError by remember { mutableStateOf<String?>(null) }
  var showConfirmDialog by remember { mutableStateOf(false) }

  // Back leaves the screen directly, without confirming the task.
  BackHandler {
    onExit()
  }

  // The same unmatched scan gets a different message by mode: in recount mode it is reported as
  // not part of the recount, otherwise as not a bin.
  val tryAgainToast = if (summary.recountMode) {
    R.string.inventory_counting_not_part_of_recount
  } else {
    R.string.inventory_counting_not_a_bin
  }
  // The text is resolved here because stringResource only works during composition, not inside the
  // scan callback.
  val tryAgainToastText = stringResource(tryAgainToast)

  // Bins shown in the list, used to resolve scanned barcodes
  val visibleBins = payload.bins.filter { bin ->
    rows.any { it.binLocationId == bin.binLocationId }
  }

  // remember compares its keys with equals, so a freshly built but equal visibleBins list keeps
  // the same callback, and a changed bin set or message builds a new one.
  EvviLinBarcodeReader(
    controller = barcodeReaderController,
    scannerEnabled = scanError == null,
    onScan = remember(visibleBins, barcodeReaderController, scope, onOpenBin, tryAgainToastText) {
      { barcodeData, _ ->
        when (val route = routeBinListScan(barcodeData, visibleBins)) {
          is BinListScanRoute.OpenBin -> {
            // The good-read signal fires before navigation, and onOpenBin runs in a coroutine of
            // the composition scope, which is cancelled if this screen leaves composition.
            barcodeReaderController?.notifyGoodRead?.invoke()
            scope.launch { onOpenBin(route.binLocationId) }
          }
          // Setting scanError here shows the dialog and disables the reader at once, so further
          // scans are ignored until the user dismisses it.
          BinListScanRoute.NotABin -> {
            barcodeReaderController?.notifyBadRead?.invoke()
            scanError = tryAgainToastText
          }
        }
      }
    }
  )

  // Dismissing clears the message, which also re-enables scanning.
  scanError?.let { message ->
    ScanErrorDialog(
      message = message,
      onDismiss = { scanError = null },
    )
  }

  // On success the dialog closes and the screen exits; on failure the dialog closes and its error
  // text is shown in the scan error dialog.
  if (showConfirmDialog) {
    ConfirmTaskDialog(
      sbAuthMachinery = sbAuthMachinery,
      taskId = taskId,
      onDismiss = { showConfirmDialog = false },
      onConfirmed = {
        showConfirmDialog = false
        onExit()
      },
      onError = { error ->
        showConfirmDialog = false
        scanError = error
      }
    )
  }

  // The view gets plain values rather than the payload, which lets the previews drive it without a
  // scanner or dialogs.
  BinListView(
    taskNumber = payload.task.taskNumber,
    progress = payload.task.progress,
    totalRows = summary.totalRows,
    countedRows = summary.countedRows,
    canConfirm = summary.canConfirm,
    rows = rows,
    onOpenBin = onOpenBin,
    onConfirmTask = { showConfirmDialog = true },
    onExit = onExit,
  )
}

/**
 * TopAppBar is marked experimental in Material3, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BinListView(
  taskNumber: String,
  progress: String,
  totalRows: Long,
  countedRows: Long,
  canConfirm: Boolean,
  rows: List<BinListRow>,
  onOpenBin: (String) -> Unit,
  onConfirmTask: () -> Unit,
  onExit: () -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.White),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Zero window insets stop the bar from adding padding for the status bar.
    TopAppBar(
      title = {
        Text(
          text = stringResource(R.string.inventory_counting_label_task) + " " + taskNumber,
          fontWeight = FontWeight.Bold,
        )
      },
      navigationIcon = {
        IconButton(onClick = onExit, content = ComposableSingletonsStoreCountScreen.backIcon)
      },
      actions = {
        CountTaskStatusPill(progress)
        Spacer(modifier = Modifier.width(8.dp))
      },
      windowInsets = WindowInsets(0, 0, 0, 0),
      colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
    )
    // The third value is the remaining count, for example 10 total rows with 7 counted gives 3.
    CountTaskStats(
      totalRows,
      countedRows,
      totalRows - countedRows,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
    )
    // Table header
    BinTableHeader()

    // weight(1f) lets the list take only the height left over, so the confirm button stays pinned
    // at the bottom.
    LazyColumn(
      modifier = Modifier.weight(1f),
    ) {
      // Items are keyed by taskBinId, which must be unique because LazyColumn rejects duplicate
      // keys; a click still passes binLocationId, the same id a matching scan passes.
      items(rows, key = { it.taskBinId }) { row ->
        BinRowItem(row = row, onClick = { onOpenBin(row.binLocationId) })
      }
    }

    // The button stays disabled until the summary reports that the task can be confirmed.
    Button(
      onClick = onConfirmTask,
      modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp),
      enabled = canConfirm,
      content = ComposableSingletonsStoreCountScreen.confirmTaskText,
    )
  }
}

@Composable
private fun BinTableHeader() {
  // The header uses the same three weights as BinRowItem; its last slot is a Spacer so the status
  // column keeps its width.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(TableHeaderBg)
      .padding(horizontal = 16.dp, vertical = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    Text(
      text = stringResource(R.string.inventory_counting_label_bin_location),
      modifier = Modifier.weight(BIN_COL_WEIGHT),
      style = MaterialTheme.typography.labelMedium,
      fontWeight = FontWeight.SemiBold,
    )
    Text(
      text = stringResource(R.string.inventory_counting_col_sku),
      modifier = Modifier.weight(SKU_COL_WEIGHT),
      style = MaterialTheme.typography.labelMedium,
      fontWeight = FontWeight.SemiBold,
    )
    // Empty header for status column
    Spacer(modifier = Modifier.weight(STATUS_COL_WEIGHT))
  }
}

@Composable
fun BinRowItem(row: BinListRow, onClick: () -> Unit) {
  // The whole row is clickable, and padding is applied after clickable, so the touch area includes
  // the padding.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(horizontal = 16.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Bin column: name + zone below
    Column(modifier = Modifier.weight(BIN_COL_WEIGHT),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,) {
      Text(
        text = row.binLocationName,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.Medium,
      )
      // A blank zone name adds no second line, so that row is shorter.
      if (row.warehouseZoneName.isNotBlank()) {
        Text(
          text = row.warehouseZoneName,
          style = MaterialTheme.typography.bodySmall,
          color = Color.Gray,
        )
      }
    }

    // SKU column
    val skuText = when {
      // Zero SKUs shows the empty-bin label in gray, one shows that SKU's number (empty text if it
      // is null), and two or more show the multiple label.
      row.skuCount == 0 -> stringResource(R.string.inventory_counting_sku_empty_bin)
      row.skuCount == 1 -> row.singleSkuNumber.orEmpty()
      else -> stringResource(R.string.inventory_counting_sku_multiple)
    }
    Text(
      text = skuText,
      modifier = Modifier.weight(SKU_COL_WEIGHT),
      style = MaterialTheme.typography.bodyMedium,
      color = if (row.skuCount == 0) Color.Gray else Color.Unspecified,
    )

    // Status column
    BinStatusLabel(row = row, modifier = Modifier.weight(STATUS_COL_WEIGHT))
  }
}

@Composable
private fun BinStatusLabel(row: BinListRow, modifier: Modifier = Modifier) {
  // The status comes from binCountStatus; this composable only maps it to a label and a color.
  val status = binCountStatus(row)

  val (labelRes, color) = when (status) {
    BinCountStatus.RECOUNT -> R.string.inventory_counting_bin_status_recount to RecountGold
    BinCountStatus.COUNTED -> R.string.inventory_counting_bin_status_counted to SuccessGreen
    // Pending bins use the theme's error color; the other three statuses use fixed colors.
    BinCountStatus.PENDING -> R.string.inventory_counting_bin_status_pending to MaterialTheme.colorScheme.error
    BinCountStatus.NOT_COUNTED -> R.string.inventory_counting_bin_status_not_counted to Color.Gray
  }

  Column(modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.End) {
    // toPlainString avoids scientific notation, so a total stored as 1E+1 displays as 10; a bin
    // with no counted total shows a dash.
    Text(
      text = row.countedQtyTotal?.toPlainString() ?: "-",
      style = MaterialTheme.typography.bodyLarge,
      fontWeight = FontWeight.Medium,
    )
    Text(
      text = stringResource(labelRes),
      style = MaterialTheme.typography.bodySmall,
      color = color,
    )
  }
}

// ──────────────────────────────────────────────────────────────────────────────
// PREVIEW COMPOSABLES
// ──────────────────────────────────────────────────────────────────────────────

/** Core preview function with task data */
@Composable
private fun BinListViewPreview(payload: InventoryCountTaskForCounting) {
  // Uses the same summary and row helpers as BinListScreen, so previews show exactly what the real
  // screen would derive.
  val summary = countTaskSummary(payload.lines, payload.bins)
  EvviLinTheme {
    val rows = binListRows(payload.bins, payload.lines)
    BinListView(
      taskNumber = payload.task.taskNumber,
      progress = payload.task.progress,
      totalRows = summary.totalRows,
      countedRows = summary.countedRows,
      canConfirm = summary.canConfirm,
      rows = rows,
      onOpenBin = {},
      onConfirmTask = {},
      onExit = {},
    )
  }
}

/** Normal mode — 3 bins with varied statuses */
@Preview(name = "Normal Mode", showBackground = true, heightDp = 700)
@Composable
private fun BinListContentPreviewNormal() {
  // Three bins: loc-1 has two counted lines, loc-2 has one uncounted line, and loc-3 has no lines.
  val bins = listOf(
    previewCountBin("bin-1", "loc-1", "A-01-01", "COUNTED"),
    previewCountBin("bin-2", "loc-2", "A-01-02", "PENDING"),
    previewCountBin("bin-3", "loc-3", "A-01-03", "PENDING"),
  )
  val lines = listOf(
    previewCountLine("line-1", "loc-1", "100245", productName = "Bolt M8x30", countedQuantity = java.math.BigDecimal("12")),
    previewCountLine("line-2", "loc-1", "100246", productName = "Nut M8", countedQuantity = java.math.BigDecimal("25")),
    previewCountLine("line-3", "loc-2", "100247", productName = "Washer M8", countedQuantity = null),
  )
  // pendingBinCount 2 matches the two bins marked PENDING.
  BinListViewPreview(previewTaskForCounting(bins = bins, lines = lines, pendingBinCount = 2))
}

/** Recount mode — one pending bin with a line marked for recount */
@Preview(name = "Recount Mode", showBackground = true, heightDp = 700)
@Composable
private fun BinListContentPreviewRecount() {
  val bins = listOf(
    previewCountBin("bin-1", "loc-1", "A-01-01", "PENDING"),
  )
  // One line is counted and flagged for recount with a reason, the other is uncounted and not
  // flagged.
  val lines = listOf(
    previewCountLine("line-1", "loc-1", "100245", productName = "Bolt M8x30", countedQuantity = java.math.BigDecimal("12"), flaggedForRecount = true, flagReason = "Quantity mismatch"),
    previewCountLine("line-2", "loc-1", "100246", productName = "Nut M8", countedQuantity = null, flaggedForRecount = false),
  )
  BinListViewPreview(previewTaskForCounting(bins = bins, lines = lines, pendingBinCount = 1))
}

/** Error state — single counted bin */
@Preview(name = "Error State", showBackground = true, heightDp = 700)
@Composable
private fun BinListContentPreviewError() {
  val bins = listOf(
    previewCountBin("bin-1", "loc-1", "A-01-01", "COUNTED"),
  )
  val lines = listOf(
    previewCountLine("line-1", "loc-1", "100245", productName = "Bolt M8x30", countedQuantity = java.math.BigDecimal("12")),
  )
  // No pending bins remain, and the only line is counted.
  BinListViewPreview(previewTaskForCounting(bins = bins, lines = lines, pendingBinCount = 0))
}
