package no.evvilin.warehouse.screens.picking

import java.math.BigDecimal
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItem
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemSalesOrderType
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemType
import no.evvilin.warehouse.homeless.PickingListAndPickingBatchQueryResponseItemZone
import org.junit.Assert.assertEquals
import org.junit.Test

/** The order of the filter options, and how the filters and rows are scoped to the session's warehouses. */
class ListPickingListsScreenTest {
    private fun zone(id: String, warehouseId: String) =
        PickingListAndPickingBatchQueryResponseItemZone(id, id, warehouseId, warehouseId, 1L, BigDecimal.ONE, 1L, 1L, true)

    private fun row(id: String, vararg zones: PickingListAndPickingBatchQueryResponseItemZone) =
        PickingListAndPickingBatchQueryResponseItem(
            id, id, PickingListAndPickingBatchQueryResponseItemType.PICKING_LIST,
            zones.map { it.warehouseId }.distinct(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
            salesOrderTypeIds = emptyList(), salesOrderTypes = emptyList(), salesOrderTypeNames = emptyList(),
            salesOrderNumbers = emptyList(), linesToPick = BigDecimal.ONE, quantityToPick = BigDecimal.ONE,
            zones = zones.toList(), modifiedTime = 0L, modifiedBy = "",
        )

    private val catalogZones = listOf(
        WarehouseZoneFilterOption("a", "A", "w1", "North"),
        WarehouseZoneFilterOption("b", "B", "w1", "North"),
    )

    @Test
    fun comparatorsSortCampaignsByCodeElseNameAndTypesZonesAndWarehousesByName() {
        val campaigns = listOf(
            PickingCampaignFilterOption("1", "C", "x"),
            PickingCampaignFilterOption("2", null, "B"),
            PickingCampaignFilterOption("3", "A", "z"),
        )
        assertEquals(listOf("3", "2", "1"), campaigns.sortedWith(ListPickingListsByCodeComparator()).map { it.id })
        val types = listOf(
            PickingListAndPickingBatchQueryResponseItemSalesOrderType("t1", "Web"),
            PickingListAndPickingBatchQueryResponseItemSalesOrderType("t2", "Retail"),
        )
        assertEquals(listOf("t2", "t1"), types.sortedWith(ListPickingListsByNameComparator()).map { it.id })
        assertEquals(listOf("b", "a"), listOf(WarehouseZoneFilterOption("a", "Z", "w2", "South"), catalogZones[1])
            .sortedWith(PickingWarehouseZoneNameComparator()).map { it.zoneId })
        val groups = listOf(("w2" to "South") to 1, ("w1" to "North") to 2)
        assertEquals(listOf(2, 1), groups.sortedWith(PickingWarehouseZoneComparator()).map { it.second })
    }

    @Test
    fun selectedZonesOutsideTheWarehouseAreDroppedOnlyOnceTheZoneCatalogIsReady() {
        val filters = PickingFilters(selectedZoneIds = setOf("a", "x"), selectedCustomerIds = setOf("c"))

        assertEquals(filters.copy(selectedZoneIds = setOf("a")), scopePickingFilters(filters, setOf("a", "b"), true))
        // A catalog still loading has no zones; scoping then would wipe the selection.
        assertEquals(filters, scopePickingFilters(filters, emptySet(), false))
    }

    @Test
    fun queryAsksForTheSelectedCatalogZonesElseForEveryCatalogZone() {
        assertEquals(listOf("a"), pickingQueryZoneIds(setOf("a", "x"), catalogZones))
        assertEquals(setOf("a", "b"), pickingQueryZoneIds(setOf("x"), catalogZones).toSet())
        assertEquals(emptyList<String>(), pickingQueryZoneIds(setOf("a"), emptyList()))
    }

    @Test
    fun rowsAreKeptForTheWarehousesAndTrimmedToTheirZones() {
        val shared = row("pl-1", zone("a", "w1"), zone("c", "w2"))
        val other = row("pl-2", zone("d", "w3"))

        val scoped = pickingRowsForWarehouses(listOf(shared, other), setOf("w1"))

        assertEquals(listOf(shared.copy(zones = listOf(zone("a", "w1")))), scoped)
    }
}
