/*
 * Renders a counting table as a header row, a lazily scrolled list of SKU rows and, while a line
 * is selected, a numeric keypad under the list. The caller owns selection, flash and edit text, so
 * every interaction here goes out through the callbacks. One QuantityEntryState is built from the
 * selected id and the edit text and is shared by the selected row's entry field and the keypad, so
 * a digit pressed on the keypad reaches onEditQtyTextChange. The confirm key hands the edited
 * quantity to the caller through onEnter.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R
import no.evvilin.warehouse.components.KeypadActionKey
import no.evvilin.warehouse.components.NumericKeypad
import no.evvilin.warehouse.components.QtyEntryField
import no.evvilin.warehouse.components.QuantityEntryState
import no.evvilin.warehouse.components.rememberQuantityEntryState

/**
 * Table-style SKU list. One row per line in a single LazyColumn, keyed by line.id.
 * Each row shows SKU + product name on the left and the counted qty on the right.
 * Flashed or selected rows are highlighted green.
 *
 * Tapping a row selects it for editing and shows the numeric keypad below the list.
 */
@Composable
fun SkuCountTable(
    visibleLines: List<InventoryCountTaskBlindLine>,
    flashedLineId: String?,
    selectedLineId: String?,
    editQtyText: String,
    listState: LazyListState,
    onSelectLine: (String) -> Unit,
    onEditQtyTextChange: (String) -> Unit,
    onEnter: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used only to clear focus when the already-selected row is tapped again, which dismisses
    // editing without changing the selection.
    val focusManager = LocalFocusManager.current
    // One entry state serves the whole table; with no selection it gets an empty string as its
    // line id, along with the current text and the change callback.
    val entry = rememberQuantityEntryState(selectedLineId.orEmpty(), editQtyText, onEditQtyTextChange)

    // Column labels above the rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TableHeaderBg)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 takes all spare width and pushes the quantity label to the right edge, which
        // lines it up with the weighted column in each SkuRow.
        Text(
            text = stringResource(R.string.inventory_counting_col_sku),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = stringResource(R.string.inventory_counting_col_counted_qty),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium
        )
    }
    // The header is not an item of this list, so it does not scroll with listState, and the
    // caller's modifier applies only to the list.
    LazyColumn(modifier = modifier, state = listState) {
            // Keying by id keeps each row's identity when lines are filtered or reordered; ids
            // must be unique, because duplicate keys make LazyColumn fail.
            items(
                items = visibleLines,
                key = { it.id }
            ) { line ->
                SkuRow(
                    line = line,
                    isFlashed = line.id == flashedLineId,
                    isSelected = line.id == selectedLineId,
                    entry = entry,
                    onClick = {
                        // Tap the already-selected row to dismiss its edit keypad.
                        if (line.id == selectedLineId) focusManager.clearFocus() else onSelectLine(line.id)
                    }
                )
                HorizontalDivider()
            }
        }

    // Digits are enabled only while the entry field has focus, and backspace only when there is
    // text to delete; the confirm key depends on canConfirmEditedQty.
    if (selectedLineId != null) {
        NumericKeypad(
            backspaceEnabled = editQtyText.isNotEmpty(),
            digitsEnabled = entry.focused,
            onDigit = entry::onDigit,
            onBackspace = entry::onBackspace,
            bottomLeftKey = KeypadActionKey(
                label = "✓",
                enabled = canConfirmEditedQty(editQtyText),
                containerColor = SuccessGreen,
                contentColor = Color.White,
                onClick = onEnter
            )
        )
    }
}

@Composable
private fun SkuRow(
    line: InventoryCountTaskBlindLine,
    isFlashed: Boolean,
    isSelected: Boolean,
    entry: QuantityEntryState,
    onClick: () -> Unit
) {
    // Flashed and selected rows share one highlight, so a row that is both looks the same as
    // either.
    val background = if (isFlashed || isSelected) RowHighlightGreen else Color.Transparent
    // Recount rows show the latest flag reason on a second dimmed line under the
    // SKU name so the context behind the re-count stays visible.
    val recountComment = line.recountHistory?.lastOrNull()?.flagReason
    // Clickable comes before padding, so the padded edges are tappable as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Lines without a SKU number fall back to showing their id.
            Text(
                text = line.skuNumber ?: line.id,
                style = MaterialTheme.typography.bodyLarge
            )
            val productName = line.productName
            if (!productName.isNullOrBlank()) {
                Text(
                    text = productName,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
            // Both conditions must hold: an empty or null history gives a null comment, so a
            // flagged line with no history shows only the SKU and name.
            if (line.flaggedForRecount && !recountComment.isNullOrBlank()) {
                Text(
                    text = "\"$recountComment\"",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
        }
        // A Spacer with start padding leaves an 8 dp gap between the text column and the quantity.
        Spacer(Modifier.padding(start = 8.dp))
        if (isSelected) {
            // The selected row edits its quantity in place.
            QtyEntryField(
                state = entry,
                modifier = Modifier.width(100.dp)
            )
        } else {
            // A null count shows as blank; toPlainString prints without an exponent, so a value
            // stored as 1E+1 shows as 10.
            Text(
                text = line.countedQuantity?.toPlainString().orEmpty(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
