package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The overview's bin rows and order totals, from the lines and the quantities placed so far. */
class PlacementSummaryTest {
    private val lines = listOf(
        previewPlacementLine(id = "l1", skuNumber = "SKU-1", quantityToPlace = "3", proposedBinLocationName = "B-1", pickingWarehouseZoneName = "Zone B"),
        previewPlacementLine(id = "l2", skuNumber = "SKU-2", quantityToPlace = "2", proposedBinLocationName = "A-1", pickingWarehouseZoneName = "Zone A"),
        previewPlacementLine(id = "l3", skuNumber = "SKU-3", quantityToPlace = "4", proposedBinLocationName = "A-1", pickingWarehouseZoneName = "Zone A"),
        previewPlacementLine(id = "l4", skuNumber = "SKU-3", quantityToPlace = "1", proposedBinLocationName = "C-1", pickingWarehouseZoneName = ""),
    )

    @Test
    fun binRowsSumTheirLinesAndTakeTheirStatusFromThem() {
        val rows = placementBinRows(lines, mapOf("l2" to BigDecimal("2"), "l4" to BigDecimal("1")))
        assertEquals(listOf("A-1", "B-1", "C-1"), rows.map { it.binLocationName })
        val a = rows[0]
        assertEquals("Zone A", a.warehouseZoneName)
        assertEquals(2, a.skuCount)
        assertEquals(null, a.singleSkuNumber)
        assertEquals(BigDecimal("6"), a.quantityToPlaceTotal)
        assertEquals(BigDecimal("2"), a.placedQtyTotal)
        // One line placed and one untouched make the bin pending.
        assertEquals(PlacementBinStatus.PENDING, a.status)
        assertEquals(PlacementBinStatus.NOT_PLACED, rows[1].status)
        assertEquals("SKU-3", rows[2].singleSkuNumber)
        assertEquals(PlacementBinStatus.PLACED, rows[2].status)
    }

    @Test
    fun orderCanBeConfirmedOnceEveryLineHasAQuantityEvenZero() {
        val partly = placementOrderSummary(lines, mapOf("l1" to BigDecimal("3"), "l2" to BigDecimal("1")))
        assertEquals(4, partly.totalRows)
        assertEquals(BigDecimal("10"), partly.quantityToPlace)
        assertEquals(BigDecimal("4"), partly.placedQty)
        assertEquals(BigDecimal("6"), partly.pendingQty)
        assertFalse(partly.allPlaced)

        val entered = placementOrderSummary(lines, lines.associate { it.id to BigDecimal.ZERO })
        assertTrue(entered.allPlaced)
        assertFalse(placementOrderSummary(emptyList(), emptyMap()).allPlaced)
    }
}
