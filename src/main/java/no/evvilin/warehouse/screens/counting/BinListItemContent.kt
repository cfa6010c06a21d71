/*
 * Renders the lazy-list row at an index, then a divider below it, with the row's click opening its
 * bin.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BinListItemContent(
    private val items: List<BinListRow>,
    private val onOpenBin: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Keyed on onOpenBin and row, so the click lambda is rebuilt only when one of them
        // changes.
        val onClick = remember(onOpenBin, row) { { onOpenBin(row.binLocationId) } }
        BinRowItem(row, onClick)
        HorizontalDivider()
    }
}
