package no.evvilin.warehouse.screens.counting

import java.math.BigDecimal

/** Outcome of processing a scanned barcode during a count. */
sealed class InventoryCountScanOutcome {
    /** The scan was counted on a line in a bin. */
    data class LineCounted(
        val lineId: String,
        val binLocationId: String,
        val skuId: String,
        val countedQuantity: BigDecimal,
        val isUnexpected: Boolean,
    ) : InventoryCountScanOutcome()

    /** The barcode was not resolved and was recorded as an unresolved scan. */
    data class UnresolvedScan(
        val unresolvedScanId: String,
        val barcode: String,
    ) : InventoryCountScanOutcome()
}
