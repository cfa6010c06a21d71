/*
 * Builds the on-screen receipt summary from session lines and per-SKU RFID counts. `of` pairs
 * every line with its SKU's count and clamps negative quantities to zero. It then folds the lines
 * that have a quantity into expected, covered and remaining totals, and orders over-counted,
 * missing and quantity-less lines into one list. The screen state comes from `rfidScreenState`,
 * applied to per-SKU quantity totals, and `toDisplayString` formats the decimal figures.
 */
package no.evvilin.warehouse.screens.rfidreceipt

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Derived overview of a receipt, computed only from the loaded lines and the per-SKU counts.
 * When no line carries a quantity to receive, `expected` and `ringFill` are zero rather than
 * dividing by zero.
 */
class RfidReceiptOverview private constructor(
    val expected: BigDecimal,
    val counted: Int,
    val ringFill: Float,
    val remaining: BigDecimal,
    val remainingLineCount: Int,
    val offReceiptCount: Int,
    val unknownCount: Int,
    val remainingEntries: List<RfidRemainingEntry>,
    val finishedLineCount: Int,
    val finishedItemCount: Int,
    val screenState: RfidScreenState,
    val allLines: List<RfidCountedLine>,
) {
    companion object {
        fun of(
            lines: List<RfidScanSessionLine>,
            skuCounts: Map<String, Int>,
            offReceiptCount: Int,
            unknownCount: Int,
        ): RfidReceiptOverview {
            // Lines whose SKU was never scanned get count 0, and lines that share a skuId each
            // receive that SKU's full count.
            val counted = lines.map { RfidCountedLine(it, skuCounts[it.skuId] ?: 0, it.quantityToReceive) }

            val targeted = counted.filter { it.quantity != null }
            // Only called on `targeted` lines, so quantity is non-null there, and a negative
            // quantity counts as 0.
            fun target(l: RfidCountedLine) = l.quantity!!.max(BigDecimal.ZERO)

            val expected = targeted.fold(BigDecimal.ZERO) { acc, l -> acc + target(l) }
            // Counts beyond a line's target add nothing, so ringFill stays at most 1. For example,
            // target 5 with count 7 adds 5 and target 4 with count 1 adds 1, giving 6 of 9 and a
            // ringFill of 0.6667.
            val ringNumerator = targeted.fold(BigDecimal.ZERO) { acc, l ->
                acc + BigDecimal(l.count).min(target(l))
            }
            val remaining = targeted.fold(BigDecimal.ZERO) { acc, l ->
                acc + (target(l) - BigDecimal(l.count)).max(BigDecimal.ZERO)
            }

            // Larger surplus sorts first and ties go by sku number, so target 5 with count 7 gives
            // tooMany 2.
            val over = targeted.filter { BigDecimal(it.count) > target(it) }.map {
                RfidRemainingEntry.Over(it, BigDecimal(it.count) - target(it))
            }.sortedWith(compareByDescending<RfidRemainingEntry.Over> { e -> e.tooMany }.thenBy { e -> e.line.line.skuNumber })

            val underTargeted = targeted.filter { BigDecimal(it.count) < target(it) }.map { line ->
                val missing = target(line) - BigDecimal(line.count)
                // Rounded to four places, so 1 counted of 4 gives 0.25.
                val fill = BigDecimal(line.count).divide(target(line), 4, RoundingMode.HALF_UP).toFloat()
                RfidRemainingEntry.Missing(line, missing, fill)
            }.sortedWith(compareByDescending<RfidRemainingEntry.Missing> { e -> e.missing }.thenBy { e -> e.line.line.skuNumber })

            val uncounted = counted.filter { it.quantity == null }.sortedBy { it.line.skuNumber }
                .map { RfidRemainingEntry.Uncounted(it) }

            // Over-counted lines first, then missing ones, then lines without a quantity
            val remainingEntries = over + underTargeted + uncounted

            val finished = counted.filter { it.isFinished }
            // Lines that share a skuId are summed, as in the feedback snapshot.
            val states = counted.groupBy { it.line.skuId }.mapValues { (_, skuLines) -> skuLines.mapNotNull { it.quantity }.reduceOrNull { total, qty -> total + qty } }

            // remainingLineCount counts only under-counted lines, not over-counted or
            // quantity-less ones.
            return RfidReceiptOverview(
                expected = expected,
                counted = counted.sumOf { it.count },
                ringFill = if (expected.signum() == 0) 0f else ringNumerator.divide(expected, 4, RoundingMode.HALF_UP).toFloat(),
                remaining = remaining,
                remainingLineCount = underTargeted.size,
                offReceiptCount = offReceiptCount,
                unknownCount = unknownCount,
                remainingEntries = remainingEntries,
                finishedLineCount = finished.size,
                finishedItemCount = finished.sumOf { it.count },
                screenState = rfidScreenState(states, skuCounts),
                allLines = counted,
            )
        }
    }
}

// Avvik når en SKU er telt over forventet antall; alt telt når det finnes
// forventede antall og hver SKU er telt minst så mange ganger.
fun rfidScreenState(
    quantities: Map<String, BigDecimal?>,
    counts: Map<String, Int>,
): RfidScreenState {
    // Null quantities are dropped, negative ones are clamped to 0, and unscanned SKUs count as 0.
    val perRow = quantities.mapNotNull { (skuKey, qty) ->
        qty?.let { BigDecimal(counts[skuKey] ?: 0) to it.max(BigDecimal.ZERO) }
    }
    val deviating = perRow.any { (scanned, expected) -> scanned > expected }
    val totalExpected = perRow.fold(BigDecimal.ZERO) { acc, (_, expected) -> acc + expected }
    // Deviation wins even when everything else is counted, and quantities that are all zero give
    // Normal rather than AllCounted. For example, A expecting 2 with 2 scanned and B expecting 0
    // with 1 scanned gives Deviation.
    return when {
        deviating -> RfidScreenState.Deviation
        totalExpected > BigDecimal.ZERO && perRow.all { (scanned, expected) -> scanned >= expected } ->
            RfidScreenState.AllCounted
        else -> RfidScreenState.Normal
    }
}

/**
 * Drops trailing zeros without scientific notation, so 2.500 becomes "2.5" and 10.00 becomes "10".
 */
fun BigDecimal.toDisplayString(): String = stripTrailingZeros().toPlainString()
