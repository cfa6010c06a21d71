/*
 * Renders the bin row at a given index, followed by a divider, and wires its click to open detail
 * by the row's bin location name.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class BinRowItemContent(
    private val items: List<PlacementBinRow>,
    private val onOpenDetail: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // This is keyed on both the callback and the row, so the click lambda is rebuilt only when
        // either of them changes.
        val onClick = remember(onOpenDetail, row) {
            { onOpenDetail(row.binLocationName) }
        }
        PlacementBinRowItem(row, onClick)
        HorizontalDivider()
    }
}
