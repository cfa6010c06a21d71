/*
 * Renders one row of a lazy list of filter options. Tapping the row or its checkbox calls onToggle
 * with the option's id, and the checked state comes from selectedIds. The caller owns the
 * selection state: this class only reads the set it was built with and reports taps, so the
 * selection shows a change only after it is rebuilt with a new set.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.unit.dp

class FilterOptionsItemContent(
    private val items: List<PickingFilterOption>,
    private val selectedIds: Set<String>,
    private val onToggle: (String) -> Unit
) {
    // Disabled options stay toggleable while they are selected, so they can be cleared.
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so the list's item count
        // must match items.size.
        val option = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = option.enabled || option.id in selectedIds,
                    onClick = {
                        onToggle(option.id)
                    }
                )
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The row and the checkbox both call onToggle, and the enable rule is repeated here so
            // that neither accepts a tap the other refuses.
            Checkbox(
                checked = option.id in selectedIds,
                onCheckedChange = {
                    onToggle(option.id)
                },
                enabled = option.enabled || option.id in selectedIds
            )
            Text(option.label, modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyLarge)
        }
    }
}
