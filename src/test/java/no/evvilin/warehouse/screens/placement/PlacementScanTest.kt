package no.evvilin.warehouse.screens.placement

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import no.evvilin.warehouse.homeless.HoneywellBarcodeReaderController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How a scan on the overview and on the line list is routed, by view mode. */
class PlacementScanTest {
    private val lines = listOf(
        previewPlacementLine(id = "l1", skuNumber = "SKU-1", barcode = "7000001", proposedBinLocationName = "A-01-01"),
        previewPlacementLine(id = "l2", skuNumber = "SKU-2", barcode = "7000002", proposedBinLocationName = "A-01-01"),
        previewPlacementLine(id = "l3", skuNumber = "SKU-3", barcode = "7000002", proposedBinLocationName = "B-02-02"),
    )
    private val feedback = mutableListOf<String>()
    private val reader = HoneywellBarcodeReaderController(
        notifyGoodRead = { feedback += "good" },
        notifyBadRead = { feedback += "bad" },
        setScannerEnabled = { _, _ -> {} },
        dispose = {},
    )
    private val opened = mutableListOf<String>()
    private val scanError = mutableStateOf<String?>(null)
    private val scannerActive = mutableStateOf(true)

    private fun overviewScan(barcode: String, mode: PlacementViewMode) = runBlocking {
        placementOrderScan(
            barcode, reader, scanError, scannerActive, mutableStateOf(mode), mutableStateOf(lines),
            mutableStateOf<(String) -> Unit>({ opened += it }), mutableStateOf("not in this order"),
        )
    }

    @Test
    fun overviewScanOpensABinOrAProductByViewMode() {
        // Bin names match without regard to case or surrounding blanks.
        overviewScan(" a-01-01 ", PlacementViewMode.BY_BIN)
        overviewScan("7000001", PlacementViewMode.BY_PRODUCT)
        assertEquals(listOf("A-01-01", "SKU-1"), opened)
        assertEquals(listOf("good", "good"), feedback)
        assertNull(scanError.value)
    }

    @Test
    fun overviewScanThatFitsNoSingleKeyIsRejectedAndBlocksFurtherScans() {
        // A product barcode means nothing in the bin view, and a barcode two SKUs share is no key.
        overviewScan("7000001", PlacementViewMode.BY_BIN)
        assertEquals("not in this order", scanError.value)
        scanError.value = null
        overviewScan("7000002", PlacementViewMode.BY_PRODUCT)
        assertEquals(listOf("bad", "bad"), feedback)
        assertEquals("not in this order", scanError.value)

        // While the error shows, and while the screen is not active, scans are ignored.
        overviewScan("A-01-01", PlacementViewMode.BY_BIN)
        scanError.value = null
        scannerActive.value = false
        overviewScan("A-01-01", PlacementViewMode.BY_BIN)
        assertEquals(emptyList<String>(), opened)
        assertEquals(listOf("bad", "bad"), feedback)
    }

    @Test
    fun lineListScanConfirmsTheDetailOrSelectsOneOfItsLines() {
        val byBin = { scan: String -> routePlacementDetailScan(scan, PlacementViewMode.BY_BIN, "A-01-01", lines) }
        assertEquals(PlacementDetailScanRoute.ConfirmCurrent, byBin("A-01-01"))
        assertEquals(PlacementDetailScanRoute.SelectLine("l2"), byBin("7000002"))
        assertEquals(PlacementDetailScanRoute.Invalid, byBin("B-02-02"))

        val byProduct = { scan: String -> routePlacementDetailScan(scan, PlacementViewMode.BY_PRODUCT, "SKU-2", lines) }
        assertEquals(PlacementDetailScanRoute.ConfirmCurrent, byProduct("7000002"))
        assertEquals(PlacementDetailScanRoute.SelectLine("l2"), byProduct("a-01-01"))
        // SKU-3's bin is not a bin of SKU-2.
        assertEquals(PlacementDetailScanRoute.Invalid, byProduct("B-02-02"))
    }

    @Test
    fun lineListScanThatFitsSeveralLinesIsAmbiguous() {
        val twoInOneBin = lines + previewPlacementLine(id = "l4", skuNumber = "SKU-4", barcode = "7000002", proposedBinLocationName = "A-01-01")
        assertEquals(
            PlacementDetailScanRoute.Ambiguous,
            routePlacementDetailScan("7000002", PlacementViewMode.BY_BIN, "A-01-01", twoInOneBin),
        )
    }
}
