package no.evvilin.warehouse.screens.rfidreceipt

import java.math.BigDecimal

/** One line of an open receipt, as seen by the scan session. */
data class RfidScanSessionLine(
    val skuId: String,
    val skuNumber: String,
    val productName: String,
    val productColorName: String?,
    val sizeName: String?,
    val barcode: String?,
    val epcCount: Int,
    val quantityToReceive: BigDecimal?,
)
