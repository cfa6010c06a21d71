/*
 * Renders the remaining entry at the given index inside the lazy item scope; unlike counted lines,
 * no divider follows it.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RemainingEntriesItem(
    private val items: List<RfidRemainingEntry>,
) : @Composable
(LazyItemScope, Int) -> Unit {
    @Composable
    public override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val remainingEntry = items[index]
        scope.run {
            RemainingEntryRow(remainingEntry)
        }
    }
}
