/*
 * Keeps the filter-button lambdas and two preview bodies for the placement order list in a
 * singleton object. The previews feed PlacementOrderListView fixed sample data.
 */
package no.evvilin.warehouse.screens.placement

import androidx.compose.runtime.Composable
import no.evvilin.warehouse.WarehouseFilterButton

/**
 * Cached composable lambdas for PlacementOrderListScreen.
 */
internal object ComposableSingletonsPlacementOrderListScreenKt {

    val firstFilterButtonActions: @Composable (() -> Unit) = {
        WarehouseFilterButton()
    }

    val secondFilterButtonActions: @Composable (() -> Unit) = {
        WarehouseFilterButton()
    }

    /**
     * The arguments are positional: the error text (null here), then the two sample orders, then a
     * callback left as a no-op.
     */
    val previewWithOrders: @Composable (() -> Unit) = {
        PlacementOrderListView(
            null,
            listOf(
                previewPlacementOrderItem(id = "po-1", placementOrderNumber = "PL10001"),
                previewPlacementOrderItem(id = "po-2", placementOrderNumber = "PL10002", warehouseName = "Ariel Sentrallager", quantityToPlace = "100", placedQuantity = "0", totalRows = 10L),
            ),
            {},
        )
    }

    val previewWithError: @Composable (() -> Unit) = {
        PlacementOrderListView("Could not load placement orders.", emptyList(), {})
    }
}
