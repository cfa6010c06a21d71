package no.evvilin.warehouse.screens.placement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R

/**
 * The order's totals in one row: lines, quantity to place, placed and pending.
 */
@Composable
fun PlacementOrderStats(summary: PlacementOrderSummary, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        PlacementStat(
            label = pluralStringResource(R.plurals.lines_label, summary.totalRows),
            value = summary.totalRows.toString(),
        )
        PlacementStat(stringResource(R.string.placement_col_qty_to_place), summary.quantityToPlace.toPlainString())
        PlacementStat(stringResource(R.string.placement_col_placed_qty), summary.placedQty.toPlainString())
        PlacementStat(stringResource(R.string.placement_bin_status_pending), summary.pendingQty.toPlainString())
    }
}

/**
 * A small label above its value.
 */
@Composable
fun PlacementStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = PlacementSecondaryText,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = PlacementPrimaryText,
        )
    }
}
