package no.evvilin.warehouse.screens.counting

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class InventoryCountTaskLogicTest {
    private val bins = listOf(
        previewCountBin("tb-1", "loc-1", "A-01-01"),
        previewCountBin("tb-2", "loc-2", "A-01-02"),
    )
    private val lines = listOf(
        previewCountLine("l-1", "loc-1", skuBarcode = "7034560010011"),
        previewCountLine("l-2", "loc-1", skuBarcode = "7034560010028", flaggedForRecount = true),
        previewCountLine("l-3", "loc-2", skuBarcode = "7034560020416"),
    )
    private val task = previewTaskForCounting(bins = bins, lines = lines, pendingBinCount = 2)

    private fun route(scan: String, recountMode: Boolean = false, lines: List<InventoryCountTaskBlindLine> = this.lines) =
        routeSkuListScan(scan, bins, "loc-1", lines, recountMode)

    @Test
    fun aBinBarcodeSwitchesBinsBeforeAnySkuMatches() {
        assertEquals(SkuListScanRoute.SwitchBin("loc-2"), route(" a-01-02 "))
        // A line whose barcode equals a bin name still loses to the bin.
        val clash = lines + previewCountLine("l-4", "loc-1", skuBarcode = "A-01-01")
        assertEquals(SkuListScanRoute.SwitchBin("loc-1"), route("A-01-01", lines = clash))
    }

    @Test
    fun aKnownSkuCountsItsLineInThisBinOnlyAndInRecountOnlyWhenFlagged() {
        assertEquals(SkuListScanRoute.IncrementLine("l-1"), route("7034560010011"))
        // The SKU of another bin's line is looked up, not counted here.
        assertEquals(SkuListScanRoute.LookupBarcode("7034560020416"), route("7034560020416"))
        assertEquals(SkuListScanRoute.NotPartOfRecount, route("7034560010011", recountMode = true))
        assertEquals(SkuListScanRoute.IncrementLine("l-2"), route("7034560010028", recountMode = true))
    }

    @Test
    fun anUnknownSkuIsLookedUpTrimmedInItsOwnCaseExceptInRecount() {
        assertEquals(SkuListScanRoute.LookupBarcode("Abc-9"), route("  Abc-9 "))
        assertEquals(SkuListScanRoute.NotPartOfRecount, route("Abc-9", recountMode = true))
    }

    @Test
    fun aCountedLineCompletesItsBinOnlyWhenEveryLineThereHasAQuantity() {
        val first = task.withLineCounted("l-1", BigDecimal("3"))
        assertEquals(BigDecimal("3"), first.lines.single { it.id == "l-1" }.countedQuantity)
        assertEquals(listOf("PENDING", "PENDING"), first.bins.map { it.status })

        val both = first.withLineCounted("l-2", BigDecimal.ZERO)
        assertEquals(listOf(BIN_STATUS_COUNTED, "PENDING"), both.bins.map { it.status })
    }

    @Test
    fun anEmptyBinIsCompletedByItsTaskBinId() {
        assertEquals(listOf("PENDING", BIN_STATUS_COUNTED), task.withBinCounted("tb-2").bins.map { it.status })
        assertEquals(listOf("PENDING", "PENDING"), task.withBinCounted("loc-2").bins.map { it.status })
    }

    @Test
    fun scanOutcomesSetTheCountedQuantitiesOfTheirLines() {
        val merged = task.withScanOutcomes(
            listOf(
                InventoryCountScanOutcome.LineCounted("l-3", "loc-2", "sku-l-3", BigDecimal("2"), false),
                InventoryCountScanOutcome.UnresolvedScan("u-1", "999"),
            ),
        )
        assertEquals(listOf(null, null, BigDecimal("2")), merged.lines.map { it.countedQuantity })
        assertSame(task, task.withScanOutcomes(listOf(InventoryCountScanOutcome.UnresolvedScan("u-1", "999"))))
    }
}
