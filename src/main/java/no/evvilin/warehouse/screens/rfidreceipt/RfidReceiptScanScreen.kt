package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R
import no.evvilin.warehouse.homeless.RfidReaderState

private val rfidAllCountedGreen = Color(0xFF2E7D32)

/**
 * The scan step: the ring of what is counted, what is left and off the receipt, the signal of the
 * session's tags, the reader and upload state, the remaining lines and every line with its count.
 */
@Composable
fun RfidReceiptScanScreen(
    state: RfidReceiptSessionState,
    overview: RfidReceiptOverview,
    readerState: RfidReaderState,
    signal: RfidSignalSummary?,
    onReconnect: () -> Unit,
    onEnd: () -> Unit,
) {
    val ringColor = when (overview.screenState) {
        RfidScreenState.Normal -> MaterialTheme.colorScheme.primary
        RfidScreenState.AllCounted -> rfidAllCountedGreen
        RfidScreenState.Deviation -> MaterialTheme.colorScheme.error
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            CircularProgressIndicator(
                progress = { overview.ringFill },
                modifier = Modifier.size(72.dp),
                color = ringColor,
                strokeWidth = 8.dp,
            )
            Column {
                Text(
                    stringResource(R.string.rfid_receipt_counted, overview.counted, overview.expected.toDisplayString()),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(stringResource(R.string.rfid_receipt_remaining, overview.remaining.toDisplayString(), overview.remainingLineCount))
                Text(stringResource(R.string.rfid_receipt_off_receipt, overview.offReceiptCount, overview.unknownCount))
            }
        }
        signal?.let { RfidSignalBars(it) }
        // A reader that dropped or failed is recreated by the reconnect action.
        if (readerState == RfidReaderState.DISCONNECTED || readerState == RfidReaderState.FAILED) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.rfid_receipt_reader_down),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                )
                OutlinedButton(onClick = onReconnect, content = ComposableSingletonsRfidReceiptScanScreen.reconnectButtonText)
            }
        }
        if (state.unsentCount > 0) {
            Text(
                stringResource(R.string.rfid_receipt_unsent, state.unsentCount),
                color = if (state.offlineSinceMs != null) MaterialTheme.colorScheme.error else Color.Gray,
            )
        }
        LazyColumn(modifier = Modifier.weight(1f)) {
            if (overview.remainingEntries.isNotEmpty()) {
                item { Text(stringResource(R.string.rfid_receipt_remaining_title), style = MaterialTheme.typography.titleSmall) }
                items(overview.remainingEntries) { RemainingEntryRow(it) }
            }
            item { Text(stringResource(R.string.rfid_receipt_all_lines_title), style = MaterialTheme.typography.titleSmall) }
            items(overview.allLines) {
                AllLinesRow(it)
                HorizontalDivider()
            }
        }
        Button(onClick = onEnd, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsRfidReceiptScanScreen.endButtonText)
    }
}

/** The bars of the signal buckets, weakest on the left, each as high as its share of the tallest. */
@Composable
private fun RfidSignalBars(signal: RfidSignalSummary) {
    val tallest = signal.buckets.maxOrNull()?.takeIf { it > 0 } ?: 1
    Row(
        modifier = Modifier.fillMaxWidth().height(32.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        signal.buckets.forEach { count ->
            Box(modifier = Modifier.weight(1f).fillMaxHeight(count.toFloat() / tallest).background(MaterialTheme.colorScheme.primary))
        }
    }
}

/** One receipt line: SKU, product, colour and size, and its count against its quantity. */
@Composable
internal fun LazyItemScope.AllLinesRow(line: RfidCountedLine) {
    Row(
        modifier = Modifier.fillParentMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RfidLineName(line.line, Modifier.weight(1f))
        Text(
            text = line.count.toString() + (line.quantity?.let { " / ${it.toDisplayString()}" } ?: ""),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
            color = if (line.isFinished) rfidAllCountedGreen else Color.Unspecified,
        )
    }
}

/** One line that is off its quantity: how many are missing or too many, or that it has none. */
@Composable
internal fun LazyItemScope.RemainingEntryRow(entry: RfidRemainingEntry) {
    val (text, color) = when (entry) {
        is RfidRemainingEntry.Missing -> stringResource(R.string.rfid_receipt_missing, entry.missing.toDisplayString()) to Color.Unspecified
        is RfidRemainingEntry.Over -> stringResource(R.string.rfid_receipt_too_many, entry.tooMany.toDisplayString()) to MaterialTheme.colorScheme.error
        is RfidRemainingEntry.Uncounted -> stringResource(R.string.rfid_receipt_no_quantity) to Color.Gray
    }
    Row(
        modifier = Modifier.fillParentMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RfidLineName(entry.line.line, Modifier.weight(1f))
        Text(text = text, style = MaterialTheme.typography.bodyMedium, color = color)
    }
}

@Composable
private fun RfidLineName(line: RfidScanSessionLine, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(text = line.skuNumber, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
        Text(
            text = listOfNotNull(line.productName, line.productColorName, line.sizeName).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray,
        )
    }
}
