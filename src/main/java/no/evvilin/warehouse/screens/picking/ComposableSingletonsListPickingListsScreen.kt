/*
 * Holds composable lambdas as fields of one object, so each lambda is created once, when the
 * object is initialized, and every read returns that same instance. The first group shows tab
 * titles and the retry and reset labels from string resources, plus a filter button. Their
 * RowScope or LazyItemScope receivers mean they can only be invoked inside those scopes. The
 * second group renders PickingListBatchListItem with sample items built by
 * previewPickingListBatchItem. Each preview passes a no-op onZoneClick, so zone clicks do nothing.
 */
package no.evvilin.warehouse.screens.picking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.math.BigDecimal

import no.evvilin.warehouse.R
import no.evvilin.warehouse.WarehouseFilterButton
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemType
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemZone

internal object ComposableSingletonsListPickingListsScreen {

    //#region Lambdas
    internal val salesTabText: @Composable () -> Unit = {
        Text(stringResource(R.string.picking_tab_sales))
    }

    internal val productionTabText: @Composable () -> Unit = {
        Text(stringResource(R.string.picking_tab_production))
    }

    /**
     * The RowScope receiver means this label can only be invoked from a row-shaped slot, such as
     * button content.
     */
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_retry))
    }

    /**
     * Shows the same text as retryButtonLabel, but it is a separate lambda object rather than an
     * alias of that field.
     */
    internal val secondaryRetryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_retry))
    }

    /**
     * The LazyItemScope receiver means this runs as an item of a lazy list; the filter button is
     * called with no arguments.
     */
    internal val filterButtonItem: @Composable LazyItemScope.() -> Unit = {
        WarehouseFilterButton()
    }

    internal val resetFiltersButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.filters_reset))
    }

    // Preview rows for the different picking list / batch item variants
    internal val taggedItemPreview: @Composable () -> Unit = {
        val item = previewPickingListBatchItem().run {
            // Only the sales order types are overridden, so this preview differs from the default
            // item just by having two of them.
            copy(salesOrderTypeNames = listOf("SUMMER24", "AUTUMN24"))
        }

        PickingListBatchListItem(
            item = item,
            onZoneClick = { _, _ -> },
            modifier = Modifier.padding(16.dp)
        )
    }

    /**
     * The Column supplies a tinted backdrop and 16 dp of padding around the row, whereas
     * taggedItemPreview pads the row itself and has no backdrop.
     */
    internal val defaultItemPreview: @Composable () -> Unit = {
        Column(
            Modifier
                .background(Color(0xFFF2F2F2))
                .padding(16.dp)
        ) {
            // Called with no arguments, so every field takes the helper's defaults;
            // taggedItemPreview starts from this same default item.
            val item = previewPickingListBatchItem()
            PickingListBatchListItem(
                item = item,
                onZoneClick = { _, _ -> }
            )
        }
    }

    internal val batchWithZonesPreview: @Composable () -> Unit = {
        Column(
            Modifier
                .background(Color(0xFFF2F2F2))
                .padding(16.dp)
        ) {
            // The positional arguments replace the helper's first five parameters, and zones is
            // passed by name, giving a PICKING_BATCH item with two zones. The zones differ in
            // their last two values: true with a string in the first, and false with null in the
            // second.
            val item = previewPickingListBatchItem(
                "pb-1",
                "PB-1023",
                PickingListAndPickingBatchQueryResponseItemType.PICKING_BATCH,
                null,
                null,
                zones = listOf(
                    PickingListAndPickingBatchQueryResponseItemZone(
                        "zone-1",
                        "Main Picking",
                        "wh-1",
                        "Oslo",
                        24L,
                        BigDecimal("68"),
                        0L,
                        0L,
                        true,
                        "D97706"
                    ),
                    PickingListAndPickingBatchQueryResponseItemZone(
                        "zone-2",
                        "Overflow",
                        "wh-1",
                        "Oslo",
                        6L,
                        BigDecimal("15"),
                        0L,
                        0L,
                        false,
                        null
                    )
                )
            )

            PickingListBatchListItem(
                item = item,
                onZoneClick = { _, _ -> }
            )
        }
    }

    /**
     * Uses the same backdrop and padding as defaultItemPreview, so the two previews differ only in
     * the item's data.
     */
    internal val customerItemPreview: @Composable () -> Unit = {
        Column(
            Modifier
                .background(Color(0xFFF2F2F2))
                .padding(16.dp)
        ) {
            // Only the customer name, the customer number and the sales order type names are
            // overridden; every other field keeps the helper's default.
            val item = previewPickingListBatchItem(
                customerName = "Fjellvik Handel AS",
                customerNumber = "400300",
                salesOrderTypeNames = listOf("Web Order", "Retail")
            )
            PickingListBatchListItem(
                item = item,
                onZoneClick = { _, _ -> }
            )
        }
    }
    //#endregion
}
