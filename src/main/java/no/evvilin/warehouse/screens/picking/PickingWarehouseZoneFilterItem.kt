/*
 * Renders one row of a lazy zone-filter list, with a checkbox and the zone name for the option at
 * the given index. The object itself is the item content: it takes the item scope and index, and
 * reads the options, selection set and selected warehouse fixed when it was built. The row click
 * and the checkbox both go through one guarded toggle, so disabled rows ignore input and are only
 * dimmed.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

/**
 * Callers must pass an index within items, or the lookup throws.
 */
class PickingWarehouseZoneFilterItem(
    private val items: List<WarehouseZoneFilterOption>,
    private val selectedIds: Set<String>,
    private val selectedWarehouseId: String?,
    private val onToggle: (WarehouseZoneFilterOption) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val option = items[index]
        val isSelected = selectedIds.contains(option.zoneId)
        // A null selectedWarehouseId counts every zone as the same warehouse, so every row is
        // enabled.
        val sameWarehouse = selectedWarehouseId == null || selectedWarehouseId == option.warehouseId
        // Zones of another warehouse stay toggleable only while they are selected
        val enabled = sameWarehouse || isSelected
        
        // Shared by the row and the checkbox so both follow the enabled rule; when the row is
        // disabled, a click does nothing.
        val toggle = { if (enabled) onToggle(option) }
        
        val rowModifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = toggle)
            .padding(start = 12.dp, top = 2.dp, end = 4.dp, bottom = 2.dp)
            .alpha(if (enabled) 1f else 0.6f)
        
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = isSelected,
                onCheckedChange = { toggle() }
            )
            Text(
                text = option.zoneName,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }
}
