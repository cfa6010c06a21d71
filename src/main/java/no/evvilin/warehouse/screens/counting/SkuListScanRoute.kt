package no.evvilin.warehouse.screens.counting

/** Outcome of a scanned barcode in the SKU list. */
sealed class SkuListScanRoute {
    /** Barcode matched an existing line; increment that line. */
    data class IncrementLine(val lineId: String) : SkuListScanRoute()
    /** Barcode has to be looked up. */
    data class LookupBarcode(val barcode: String) : SkuListScanRoute()
    /** Barcode isn't part of the recount. */
    object NotPartOfRecount : SkuListScanRoute()
    /** Barcode belongs to another bin. */
    data class SwitchBin(val binLocationId: String) : SkuListScanRoute()
}
