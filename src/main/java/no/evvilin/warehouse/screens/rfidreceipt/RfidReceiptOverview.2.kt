package no.evvilin.warehouse.screens.rfidreceipt

import java.math.BigDecimal

// Avvik når en SKU er telt over forventet antall; alt telt når det finnes
// forventede antall og hver SKU er telt minst så mange ganger.
fun rfidScreenState(
    quantities: Map<String, BigDecimal?>,
    counts: Map<String, Int>,
): RfidScreenState {
    // Null quantities drop the row, negative ones count as zero, and unscanned SKUs count as 0.
    val perRow = quantities.mapNotNull { (skuKey, qty) ->
        qty?.let { BigDecimal(counts[skuKey] ?: 0) to it.max(BigDecimal.ZERO) }
    }
    val deviating = perRow.any { (scanned, expected) -> scanned > expected }
    val totalExpected = perRow.fold(BigDecimal.ZERO) { acc, (_, expected) -> acc + expected }
    return when {
        deviating -> RfidScreenState.Deviation
        // Without a positive total, an empty or all-zero receipt stays Normal.
        totalExpected > BigDecimal.ZERO && perRow.all { (scanned, expected) -> scanned >= expected } ->
            RfidScreenState.AllCounted
        else -> RfidScreenState.Normal
    }
}

/**
 * For example, 2.500 shows "2.5" and 1E+2 shows "100".
 */
fun BigDecimal.toDisplayString(): String = stripTrailingZeros().toPlainString()
