package no.evvilin.warehouse.screens.rfidreceipt

import java.math.BigDecimal
import no.evvilin.warehouse.homeless.RfidReaderState

// Scan counts and quantities by key, plus the reader and scan session status, taken
// together as one value.
data class RfidFeedbackSnapshot(
    val counts: Map<String, Int>,
    val quantities: Map<String, BigDecimal?>,
    val offReceiptCount: Int,
    val unknownCount: Int,
    val readerState: RfidReaderState,
    val refusal: RfidScanSessionRefusal?,
    val unsentCount: Int,
    val offlineSinceMs: Long?,
)
