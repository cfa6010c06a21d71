/*
 * Draws one picking list or batch card inside a warehouse group of a lazy list. The bottom spacing
 * depends on where the card sits within its group and where that group sits among all warehouses.
 * The item is read from items, but its position is measured against warehouseItems. The group's
 * position is found by comparing warehouseIndex with the number of entries in itemsByWarehouse.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemZone

class ListPickingListsItemContent(
    private val items: List<PickingListAndPickingBatchQueryResponseItem>,
    private val warehouseItems: List<*>,
    private val warehouseIndex: Int,
    private val itemsByWarehouse: Map<*, *>,
    private val onZoneClick: (PickingListAndPickingBatchQueryResponseItem, PickingListAndPickingBatchQueryResponseItemZone) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // This is true only for the final index of warehouseItems, not of items.
        val isLastZoneInWarehouse = index == warehouseItems.lastIndex
        val isLastWarehouse = warehouseIndex == itemsByWarehouse.size - 1

        // Larger gap after the last zone of a warehouse, none after the very last item.
        val bottomPadding = when {
            // With 3 warehouses, warehouseIndex 2 is the last. Its final zone gets 0.dp, the final
            // zone of warehouse 0 gets 24.dp, and every other card gets 12.dp.
            !isLastZoneInWarehouse -> 12.dp
            !isLastWarehouse -> 24.dp
            else -> 0.dp
        }

        PickingListBatchListItem(
            item = item,
            onZoneClick = onZoneClick,
            modifier = Modifier.padding(bottom = bottomPadding)
        )
    }
}
