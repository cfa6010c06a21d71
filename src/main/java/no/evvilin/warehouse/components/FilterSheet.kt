package no.evvilin.warehouse.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.R

/**
 * Multi-select filter content for a bottom sheet: a title with a clear-all button, then one
 * checkbox row per (id, label) option.
 */
@Composable
fun FilterSheet(
    title: String,
    options: List<Pair<String, String>>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    onClearAll: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        TextButton(onClick = onClearAll, enabled = selectedIds.isNotEmpty()) {
            Text(stringResource(R.string.common_clear))
        }
    }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        items(options, key = { it.first }) { (id, label) ->
            Row(
                Modifier.fillMaxWidth().clickable { onToggle(id) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = id in selectedIds, onCheckedChange = { onToggle(id) })
                Text(label, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
