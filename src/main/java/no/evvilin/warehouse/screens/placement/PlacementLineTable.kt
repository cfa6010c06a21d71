/*
 * Renders the placement table: a header row, a lazy list of line rows, and a numeric keypad that
 * appears only while a line is selected. The table keeps no selection or text state of its own.
 * The caller supplies the selected id and the edit text, and edits flow back through
 * onEditQtyTextChange via one QuantityEntryState. Every row receives that state, but only the
 * selected row shows it as an editable field. The mode switches the first column, in both header
 * and rows, between SKU with product name and bin location with zone name. Unselected rows colour
 * their placed quantity by the status that placementLineStatus returns.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import no.evvilin.warehouse.R
import no.evvilin.warehouse.components.KeypadActionKey
import no.evvilin.warehouse.components.NumericKeypad
import no.evvilin.warehouse.components.QtyEntryField
import no.evvilin.warehouse.components.QuantityEntryState
import no.evvilin.warehouse.components.rememberQuantityEntryState

/**
 * The header and every row share these weights, so the columns line up. With 1.5, 1 and 1, the
 * first column takes 1.5/3.5 of the width (about 43%) and each quantity column about 29%.
 */
private const val SKU_COL_WEIGHT = 1.5f
private const val QTY_COL_WEIGHT = 1f
private const val PLACED_COL_WEIGHT = 1f

/**
 * Table of placement lines with per-line quantity editing and a numeric keypad.
 *
 * Layout (top → bottom):
 *  1. Column header row
 *  2. Scrollable list of [PlacementLine]s — tap any row to select it for editing.
 *  3. [NumericKeypad] for the currently selected row (hidden when nothing is selected).
 */
@Composable
fun PlacementLineTable(
    visibleLines: List<PlacementLine>,
    placedQuantities: Map<String, BigDecimal>,
    flashedLineId: String?,
    selectedLineId: String?,
    editQtyText: String,
    listState: LazyListState,
    onSelectLine: (String) -> Unit,
    onEditQtyTextChange: (String) -> Unit,
    onEnter: () -> Unit,
    modifier: Modifier = Modifier,
    mode: PlacementViewMode = PlacementViewMode.BY_BIN,
) {
    val focusManager = LocalFocusManager.current
    // One entry state serves the whole table. It is built from the selected id, the current text
    // and the change callback, so keypad digits reach the caller through onEditQtyTextChange
    // rather than being stored here.
    val entry = rememberQuantityEntryState(selectedLineId.orEmpty(), editQtyText, onEditQtyTextChange)
    // ── Column headers ──────────────────────────────────────────────────────
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PlacementTableHeaderBg)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // BY_BIN labels the first column as SKU. Any other mode labels it as bin location,
        // matching the text that PlacementLineRow puts in that column.
        Text(
            text = stringResource(
                if (mode == PlacementViewMode.BY_BIN) R.string.placement_col_sku
                else R.string.placement_label_bin_location,
            ),
            modifier = Modifier.weight(SKU_COL_WEIGHT),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = stringResource(R.string.placement_col_qty_to_place),
            modifier = Modifier.weight(QTY_COL_WEIGHT),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = stringResource(R.string.placement_col_placed_qty),
            modifier = Modifier.weight(PLACED_COL_WEIGHT),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    // ── Line list ───────────────────────────────────────────────────────────
    LazyColumn(modifier = modifier, state = listState) {
        // Keying rows by id ties each row's composition to its line when visibleLines is filtered
        // or reordered. LazyColumn rejects duplicate keys, so ids must be unique within the list.
        items(visibleLines, key = { it.id }) { line ->
            PlacementLineRow(
                line = line,
                mode = mode,
                placedQuantity = placedQuantities[line.id],
                isFlashed = line.id == flashedLineId,
                isSelected = line.id == selectedLineId,
                entry = entry,
                onClick = {
                    if (line.id == selectedLineId) {
                        // Tap on already-selected line → clear focus.
                        focusManager.clearFocus()
                    } else {
                        // Tapping the already-selected row never deselects it; it only clears
                        // focus. Tapping another row just reports its id, and the caller decides
                        // the new selection and text.
                        onSelectLine(line.id)
                    }
                },
            )
            // A divider follows every row, the last one included.
            HorizontalDivider()
        }
    }

    // ── Numeric keypad for the selected line ────────────────────────────────
    if (selectedLineId != null) {
        // The selected line may be missing from visibleLines, for example after filtering. find
        // then returns null, and the keypad still shows, but with the confirm key disabled.
        val selectedLine = visibleLines.find { it.id == selectedLineId }
        // Digit keys follow entry.focused. Backspace is enabled only when there is text to delete.
        // The confirm key needs canCommitPlacedQty to accept the text against the selected line's
        // quantityToPlace. onEnter takes no arguments, so the caller commits using its own
        // selected id and text.
        NumericKeypad(
            enabled = entry.focused,
            backspaceEnabled = editQtyText.isNotEmpty(),
            onDigit = entry::onDigit,
            onBackspace = entry::onBackspace,
            bottomLeftKey = KeypadActionKey(
                label = "✓",
                enabled = selectedLine != null &&
                    canCommitPlacedQty(editQtyText, selectedLine.quantityToPlace),
                containerColor = PlacementSuccessGreen,
                contentColor = Color.White,
                onClick = onEnter,
            ),
        )
    }
}

/**
 * A single row in the placement line table.
 *
 * @param placedQuantity Null means no placement recorded yet for this line.
 * @param isFlashed True when this line is the flashed line.
 * @param isSelected True when this line is the active editing target.
 */
@Composable
private fun PlacementLineRow(
    line: PlacementLine,
    mode: PlacementViewMode,
    placedQuantity: BigDecimal?,
    isFlashed: Boolean,
    isSelected: Boolean,
    entry: QuantityEntryState,
    onClick: () -> Unit,
) {
    // Flashed and selected rows share the same green, so the two states look alike. All other rows
    // are transparent.
    val rowBg = if (isFlashed || isSelected) PlacementRowHighlightGreen else Color.Transparent

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // SKU + product name
        Column(modifier = Modifier.weight(SKU_COL_WEIGHT)) {
            // The first column matches the header chosen by mode: SKU number in BY_BIN, proposed
            // bin location name otherwise.
            Text(
                text = if (mode == PlacementViewMode.BY_BIN) line.skuNumber else line.proposedBinLocationName,
                style = MaterialTheme.typography.bodyLarge,
            )
            val subLabel =
                if (mode == PlacementViewMode.BY_BIN) line.productName else line.pickingWarehouseZoneName
            // A blank sub-label is left out entirely, so rows without a product or zone name keep
            // a single line instead of an empty gap.
            if (subLabel.isNotBlank()) {
                Text(
                    text = subLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                )
            }
        }

        // Quantity to place
        Text(
            text = line.quantityToPlace.toPlainString(),
            modifier = Modifier.weight(QTY_COL_WEIGHT),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.titleMedium,
        )

        // Confirmed placed quantity — editable field when this line is selected.
        if (isSelected) {
            // The selected row swaps its placed-quantity text for a 100dp entry field. The field
            // is right-aligned inside a box that takes that column's weight.
            Box(
                modifier = Modifier.weight(QTY_COL_WEIGHT),
                contentAlignment = Alignment.CenterEnd,
            ) {
                QtyEntryField(
                    state = entry,
                    modifier = Modifier.width(100.dp),
                )
            }
        } else {
            // The status colour applies only to unselected rows. PLACED is green, PENDING uses the
            // theme error colour, and NOT_PLACED passes Color.Unspecified, so Text falls back to
            // its default colour.
            val status = placementLineStatus(line.quantityToPlace, placedQuantity)
            val statusColor = when (status) {
                PlacementBinStatus.PLACED -> PlacementSuccessGreen
                PlacementBinStatus.PENDING -> MaterialTheme.colorScheme.error
                PlacementBinStatus.NOT_PLACED -> Color.Unspecified
            }
            // A null placedQuantity shows as an empty cell. toPlainString avoids scientific
            // notation, so a value such as BigDecimal("1E+1") shows as "10" rather than "1E+1".
            Text(
                text = placedQuantity?.toPlainString() ?: "",
                modifier = Modifier.weight(PLACED_COL_WEIGHT),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = statusColor,
            )
        }
    }
}
