package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R

/**
 * Total, counted and pending rows side by side, each taking an equal share of the width.
 */
@Composable
fun CountTaskStats(
    totalRows: Long,
    countedRows: Long,
    pendingRows: Long,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        CountTaskStat(stringResource(R.string.inventory_counting_stat_total_rows), totalRows.toString(), Modifier.weight(1f))
        CountTaskStat(stringResource(R.string.inventory_counting_stat_counted_rows), countedRows.toString(), Modifier.weight(1f))
        CountTaskStat(stringResource(R.string.inventory_counting_stat_pending_rows), pendingRows.toString(), Modifier.weight(1f))
    }
}

/**
 * One figure under its title.
 */
@Composable
fun CountTaskStat(title: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(text = title, style = MaterialTheme.typography.labelMedium, color = SecondaryText)
        Text(text = value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}
