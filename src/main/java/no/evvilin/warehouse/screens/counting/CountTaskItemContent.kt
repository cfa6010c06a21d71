/*
 * Draws the counting task at a given lazy list index through CountTaskListItem, with an open
 * callback bound to that item.
 */
package no.evvilin.warehouse.screens.counting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CountTaskItemContent(
    private val items: List<InventoryCountTaskQueryResponseItem>,
    private val onOpenTask: (InventoryCountTaskQueryResponseItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The lambda is rebuilt only when the callback or item changes, so the row gets a stable
        // click handler.
        val openThis = remember(onOpenTask, item) { { onOpenTask(item) } }
        CountTaskListItem(item, openThis)
    }
}
