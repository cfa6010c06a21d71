/*
 * Draws one row of a lazy list of picking list lines. invoke takes the line at the given index,
 * looks up its extended data by line id, and passes both to PickingListLineListItem, with the
 * click and inventory-info callbacks bound to that line.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import no.evvilin.warehouse.homeless.PickingListLineEntity
import no.evvilin.warehouse.homeless.PickingListLineEntityExtended

class ImmersivePickingListItemContent(
    private val items: List<PickingListLineEntity>,
    private val pickingListLineExtendedDataById: Map<String, PickingListLineEntityExtended>,
    private val pickingListLines: List<PickingListLineEntity>,
    private val onClick: (PickingListLineEntity) -> Unit,
    private val onInventoryInfo: (PickingListLineEntity) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Lines without extended data are not shown.
        val lineExtended = pickingListLineExtendedDataById[line.id] ?: return
        // Each row gets a border except the one at the last index of pickingListLines, which is a
        // separate list from items; with 3 lines, indices 0 and 1 get a border and index 2 does
        // not.
        PickingListLineListItem(
            pickingListLineEntity = line,
            pickingListLineExtended = lineExtended,
            showBorder = index < pickingListLines.lastIndex,
            onClick = { onClick(line) },
            onInventoryInfo = { onInventoryInfo(line) }
        )
    }
}
