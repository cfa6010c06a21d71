/*
 * Pure helpers for a blind inventory count screen: they route barcode scans, build the bin list
 * rows and summary, filter and order lines, check typed quantities, and return updated copies of
 * the counting task without mutating it. Recount mode is never stored; it is derived each time
 * from whether any line is flagged for recount, and it narrows scan routing, visible bins and
 * lines, and the confirm check. The update functions return new task copies, so callers must keep
 * the returned value.
 */
package no.evvilin.warehouse.screens.counting

import java.math.BigDecimal

internal const val BIN_STATUS_COUNTED = "COUNTED"
internal const val BIN_STATUS_PENDING = "PENDING"

internal fun routeBinListScan(
    scannedValue: String,
    bins: List<InventoryCountTaskBlindBin>,
): BinListScanRoute {
    // Matching ignores surrounding whitespace and case; if two bins share a name, the first in the
    // list wins.
    val scanned = scannedValue.trim().lowercase()
    val binMatch = bins.firstOrNull { it.binLocationName.trim().lowercase() == scanned }
    return if (binMatch != null) BinListScanRoute.OpenBin(binMatch.binLocationId) else BinListScanRoute.NotABin
}

internal fun routeSkuListScan(
    scannedValue: String,
    bins: List<InventoryCountTaskBlindBin>,
    currentBinLocationId: String,
    lines: List<InventoryCountTaskBlindLine>,
    recountMode: Boolean = false,
): SkuListScanRoute {
    val scanned = scannedValue.trim().lowercase()
    val binMatch = bins.firstOrNull { it.binLocationName.trim().lowercase() == scanned }
    // Bin names are checked before barcodes, so a barcode equal to a bin name switches bin instead
    // of counting.
    if (binMatch != null) return SkuListScanRoute.SwitchBin(binMatch.binLocationId)
    val lineMatch = lines.firstOrNull {
        // Only lines in the current bin can match, and a line without a barcode never matches.
        it.binLocationId == currentBinLocationId && (it.skuBarcode?.trim()?.lowercase()) == scanned
    }
    if (lineMatch != null) {
        // In recount mode, a known line that is not flagged is rejected rather than incremented.
        if (recountMode && !lineMatch.flaggedForRecount) return SkuListScanRoute.NotPartOfRecount
        return SkuListScanRoute.IncrementLine(lineMatch.id)
    }
    // The lookup gets the trimmed value with its original case, and recount mode never looks up
    // new barcodes.
    return if (recountMode) SkuListScanRoute.NotPartOfRecount else SkuListScanRoute.LookupBarcode(scannedValue.trim())
}

/**
 * Order matters: a pending recount outranks COUNTED, so a COUNTED bin with a flagged, uncounted
 * line shows RECOUNT, and PENDING means some lines are counted but the bin is not marked.
 */
internal fun binCountStatus(row: BinListRow): BinCountStatus = when {
    row.recountPending -> BinCountStatus.RECOUNT
    row.status == BIN_STATUS_COUNTED -> BinCountStatus.COUNTED
    row.countedSkuCount > 0 -> BinCountStatus.PENDING
    else -> BinCountStatus.NOT_COUNTED
}

internal fun binListRows(
    bins: List<InventoryCountTaskBlindBin>,
    lines: List<InventoryCountTaskBlindLine>,
): List<BinListRow> {
    val recountMode = isRecountMode(lines)
    return bins
        .map { bin ->
            val binLines = lines.filter { it.binLocationId == bin.binLocationId }
            BinListRow(
                taskBinId = bin.id,
                binLocationId = bin.binLocationId,
                binLocationName = bin.binLocationName,
                warehouseZoneName = bin.warehouseZoneName,
                status = bin.status,
                skuCount = binLines.size,
                countedSkuCount = binLines.count { it.countedQuantity != null },
                singleSkuNumber = binLines.singleOrNull()?.let { it.skuNumber ?: it.skuBarcode },
                hasFlaggedLines = binLines.any { it.flaggedForRecount },
                recountPending = binLines.filter { it.flaggedForRecount }.any { it.countedQuantity == null },
                countedQtyTotal = binLines.mapNotNull { it.countedQuantity }
                    .takeIf { it.isNotEmpty() }?.reduce { acc, qty -> acc.add(qty) },
            )
        }
        .filterNot { recountMode && !it.hasFlaggedLines }
        .sortedBy { it.binLocationName }
}

internal fun isRecountMode(lines: List<InventoryCountTaskBlindLine>): Boolean = lines.any { it.flaggedForRecount }

internal fun taskLineOrder(
    bins: List<InventoryCountTaskBlindBin>,
): Comparator<InventoryCountTaskBlindLine> {
    val binNameById = bins.associate { it.binLocationId to it.binLocationName }
    val ci = String.CASE_INSENSITIVE_ORDER
    // Lines whose bin is not in the list sort under an empty name, so they come first.
    return compareBy<InventoryCountTaskBlindLine, String>(ci) { binNameById[it.binLocationId].orEmpty() }
        .thenBy(ci) { it.skuNumber.orEmpty() }
}

internal fun visibleBinLines(
    lines: List<InventoryCountTaskBlindLine>,
    bins: List<InventoryCountTaskBlindBin>,
    binLocationId: String,
    recountMode: Boolean,
): List<InventoryCountTaskBlindLine> {
    return lines
        .filter { it.binLocationId == binLocationId }
        .filter { !recountMode || it.flaggedForRecount }
        .sortedWith(taskLineOrder(bins))
}

internal fun untouchedLineIds(lines: List<InventoryCountTaskBlindLine>): List<String> =
    lines.filter { it.countedQuantity == null }.map { it.id }

internal fun initialEditText(line: InventoryCountTaskBlindLine?): String =
    line?.countedQuantity?.toPlainString().orEmpty()

internal fun canAddSkuToBin(
    bin: InventoryCountTaskBlindBin?,
    binLines: List<InventoryCountTaskBlindLine>,
): Boolean {
    // Only a SINGLE policy, in any case, restricts the bin, and then only once it already has a
    // line; a null bin allows adding.
    return !"SINGLE".equals(bin?.skuPolicy, ignoreCase = true) || binLines.isEmpty()
}

internal fun canCommitEditedQty(line: InventoryCountTaskBlindLine?, editQtyText: String): Boolean {
    // The text must parse and differ numerically from the stored count; compareTo treats 5 and
    // 5.00 as equal.
    val qty = editQtyText.toBigDecimalOrNull() ?: return false
    val countedQuantity = line?.countedQuantity
    return countedQuantity == null || qty.compareTo(countedQuantity) != 0
}

internal fun canConfirmEditedQty(editQtyText: String): Boolean {
    val qty = editQtyText.toBigDecimalOrNull() ?: return false
    // Negative quantities are refused, while zero is allowed.
    return qty >= BigDecimal.ZERO
}

internal fun InventoryCountTaskForCounting.withLineCounted(
    lineId: String,
    qty: BigDecimal,
): InventoryCountTaskForCounting {
    val updatedLines = lines.map { line ->
        if (line.id == lineId) line.copy(countedQuantity = qty) else line
    }
    // The bin comes from the line before the update; an unknown lineId finds no bin lines, so
    // lines are returned unchanged and no bin is touched.
    val liveBinId = lines.firstOrNull { it.id == lineId }?.binLocationId
    val binLines = updatedLines.filter { it.binLocationId == liveBinId }
    // The bin is marked COUNTED only once every one of its lines has a quantity.
    if (binLines.isEmpty() || binLines.any { it.countedQuantity == null }) {
        return copy(lines = updatedLines)
    }
    val bins = this.bins.map { bin ->
        if (bin.binLocationId == liveBinId) bin.copy(status = BIN_STATUS_COUNTED) else bin
    }
    return copy(bins = bins, lines = updatedLines)
}

internal fun InventoryCountTaskForCounting.withScanOutcomes(
    outcomes: List<InventoryCountScanOutcome>,
): InventoryCountTaskForCounting {
    val counted = outcomes.filterIsInstance<InventoryCountScanOutcome.LineCounted>()
    // Returns the same instance when there is nothing to apply; if one line has several outcomes,
    // the first one wins.
    if (counted.isEmpty()) return this
    val updatedLines = lines.map { line ->
        counted.find { it.lineId == line.id }?.let { line.copy(countedQuantity = it.countedQuantity) } ?: line
    }
    return copy(lines = updatedLines)
}

internal fun countedLineIds(outcomes: List<InventoryCountScanOutcome>): Set<String> =
    outcomes.filterIsInstance<InventoryCountScanOutcome.LineCounted>().map { it.lineId }.toSet()

/**
 * Null when no outcome counted a line.
 */
internal fun lastCountedLine(
    outcomes: List<InventoryCountScanOutcome>,
): InventoryCountScanOutcome.LineCounted? =
    outcomes.filterIsInstance<InventoryCountScanOutcome.LineCounted>().lastOrNull()

/**
 * Matches on the task bin id, whereas withLineCounted matches on binLocationId.
 */
internal fun InventoryCountTaskForCounting.withBinCounted(taskBinId: String): InventoryCountTaskForCounting {
    val updated = bins.map { bin ->
        if (bin.id == taskBinId) bin.copy(status = BIN_STATUS_COUNTED) else bin
    }
    return copy(bins = updated)
}

internal fun countTaskSummary(
    lines: List<InventoryCountTaskBlindLine>,
    bins: List<InventoryCountTaskBlindBin>,
): CountTaskSummary {
    val recountMode = isRecountMode(lines)
    // A bin with no lines counts as one row, counted when its status is COUNTED: 3 lines with 2
    // counted plus 1 COUNTED empty bin give total 4, counted 3.
    val binIdsWithLines = lines.map { it.binLocationId }.toSet()
    val emptyBins = bins.filter { it.binLocationId !in binIdsWithLines }
    val emptyCountedBins = emptyBins.count { it.status == BIN_STATUS_COUNTED }
    val total = (lines.size + emptyBins.size).toLong()
    val counted = (lines.count { it.countedQuantity != null } + emptyCountedBins).toLong()
    val flaggedForRecount = lines.count { it.flaggedForRecount }
    val allLinesFilled = untouchedLineIds(lines).isEmpty()
    // In recount mode, empty bins no longer block confirming.
    val allBinsCounted = recountMode || emptyCountedBins == emptyBins.size
    return CountTaskSummary(
        totalRows = total,
        countedRows = counted,
        flaggedCount = flaggedForRecount,
        recountMode = recountMode,
        canConfirm = allLinesFilled && allBinsCounted,
    )
}
