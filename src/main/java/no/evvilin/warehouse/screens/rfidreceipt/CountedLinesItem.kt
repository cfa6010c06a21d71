/*
 * Renders the counted line at the given index inside the lazy item scope, with a divider drawn
 * below each row.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal class CountedLinesItem(
    private val items: List<RfidCountedLine>,
) : @Composable
(LazyItemScope, Int) -> Unit {
    @Composable
    public override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val countedLine = items[index]
        scope.run {
            AllLinesRow(countedLine)
        }
        HorizontalDivider()
    }
}
