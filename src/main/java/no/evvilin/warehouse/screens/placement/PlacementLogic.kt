/*
 * Pure functions turn placement lines, plus a map of placed quantities keyed by line id, into
 * sorted bin rows, product rows, an order summary and statuses, and route scanned text to actions.
 * Bin rows and product rows both roll their line statuses up through placementBinStatus.
 * Detail-scan routing first narrows the lines to the open bin or SKU with placementDetailLines.
 * Scanned text is trimmed and lowercased before each comparison. Results depend only on the
 * arguments, with no shared state.
 */
package no.evvilin.warehouse.screens.placement

import java.math.BigDecimal

/**
 * Lines are sorted by proposed bin name, then by SKU number, so each bin's lines stay together.
 */
fun sortedPlacementLines(lines: List<PlacementLine>): List<PlacementLine> =
    lines.sortedWith(
        compareBy<PlacementLine> { it.proposedBinLocationName }
            .thenBy { it.skuNumber },
    )

fun canCommitPlacedQty(text: String, quantityToPlace: BigDecimal): Boolean {
    // Blank or unparsable text is rejected. With quantityToPlace 5, " 3 " passes, while "6" and
    // "-1" fail.
    val entered = text.trim().toBigDecimalOrNull() ?: return false
    return entered >= BigDecimal.ZERO && entered <= quantityToPlace
}

fun placementBinStatus(
    binLines: List<PlacementLine>,
    placedQuantities: Map<String, BigDecimal>,
): PlacementBinStatus {
    // An empty list returns NOT_PLACED here, because all() on an empty list would otherwise report
    // PLACED.
    if (binLines.isEmpty()) return PlacementBinStatus.NOT_PLACED
    val statuses = binLines.map { line ->
        placementLineStatus(line.quantityToPlace, placedQuantities[line.id])
    }
    // For example, PLACED plus PENDING gives PENDING, and PLACED plus NOT_PLACED also gives
    // PENDING.
    if (statuses.all { it == PlacementBinStatus.PLACED }) return PlacementBinStatus.PLACED
    if (statuses.all { it == PlacementBinStatus.NOT_PLACED }) return PlacementBinStatus.NOT_PLACED
    return PlacementBinStatus.PENDING
}

fun placementLineStatus(
    quantityToPlace: BigDecimal,
    placedQuantity: BigDecimal?,
): PlacementBinStatus =
    when {
        // Only a missing entry counts as not placed. An entry of 0 against quantity 5 is PENDING,
        // and 0 against 0 is PLACED.
        placedQuantity == null -> PlacementBinStatus.NOT_PLACED
        placedQuantity >= quantityToPlace -> PlacementBinStatus.PLACED
        else -> PlacementBinStatus.PENDING
    }

fun placementBinRows(
    lines: List<PlacementLine>,
    placedQuantities: Map<String, BigDecimal>,
): List<PlacementBinRow> =
    lines
        .groupBy { it.proposedBinLocationName }
        .map { (binName, binLines) ->
            val skus = binLines.map { it.skuNumber }.distinct()
            // singleSkuNumber is set only when the bin holds exactly one distinct SKU. In both
            // totals, lines without a map entry add zero.
            PlacementBinRow(
                binLocationName = binName,
                warehouseZoneName = binLines.firstOrNull()?.pickingWarehouseZoneName.orEmpty(),
                skuCount = skus.size,
                singleSkuNumber = skus.singleOrNull(),
                quantityToPlaceTotal = binLines.fold(BigDecimal.ZERO) { acc, l -> acc + l.quantityToPlace },
                placedQtyTotal = binLines.fold(BigDecimal.ZERO) { acc, l ->
                    acc + (placedQuantities[l.id] ?: BigDecimal.ZERO)
                },
                status = placementBinStatus(binLines, placedQuantities),
            )
        }.sortedBy { it.binLocationName }

fun placementOrderSummary(
    lines: List<PlacementLine>,
    placedQuantities: Map<String, BigDecimal>,
): PlacementOrderSummary {
    val toPlace = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.quantityToPlace }
    val placed = lines.fold(BigDecimal.ZERO) { acc, l ->
        acc + (placedQuantities[l.id] ?: BigDecimal.ZERO)
    }
    val lineCount = lines.size
    // The result goes negative if the recorded placed quantities add up to more than toPlace.
    val remaining = toPlace - placed
    // Only the presence of an entry per line is checked, so an entry of zero still counts as
    // placed here.
    val allPlaced = lines.isNotEmpty() && lines.all { placedQuantities.containsKey(it.id) }
    return PlacementOrderSummary(
        totalRows = lineCount,
        quantityToPlace = toPlace,
        placedQty = placed,
        pendingQty = remaining,
        allPlaced = allPlaced,
    )
}

fun placementDetailLines(
    lines: List<PlacementLine>,
    mode: PlacementViewMode,
    key: String,
): List<PlacementLine> =
    lines.filter { line ->
        when (mode) {
            PlacementViewMode.BY_BIN -> line.proposedBinLocationName == key
            PlacementViewMode.BY_PRODUCT -> line.skuNumber == key
        }
    }

fun placementProductRows(
    lines: List<PlacementLine>,
    placedQuantities: Map<String, BigDecimal>,
): List<PlacementProductRow> =
    lines
        .groupBy { it.skuNumber }
        .map { (skuNumber, skuLines) ->
            PlacementProductRow(
                skuNumber = skuNumber,
                productName = skuLines.first().productName,
                binCount = skuLines.map { it.proposedBinLocationName }.distinct().size,
                quantityToPlace = skuLines.fold(BigDecimal.ZERO) { acc, l -> acc + l.quantityToPlace },
                placedQuantity = skuLines.fold(BigDecimal.ZERO) { acc, l ->
                    acc + (placedQuantities[l.id] ?: BigDecimal.ZERO)
                },
                status = placementBinStatus(skuLines, placedQuantities),
            )
        }.sortedBy { it.skuNumber }

private fun String.normalizedScan(): String = trim().lowercase()

private fun PlacementLine.matchesBarcode(scan: String): Boolean =
    !barcode.isNullOrBlank() && barcode.normalizedScan() == scan

fun routePlacementOverviewScan(
    scanned: String,
    mode: PlacementViewMode,
    lines: List<PlacementLine>,
): PlacementOverviewScanRoute {
    val scan = scanned.normalizedScan()
    if (scan.isEmpty()) return PlacementOverviewScanRoute.Invalid
    // In BY_BIN mode the scan is compared with bin names. In BY_PRODUCT mode it is compared with
    // non-blank barcodes. distinct() merges repeats of the same key.
    val matches = when (mode) {
        PlacementViewMode.BY_BIN ->
            lines
                .filter { it.proposedBinLocationName.normalizedScan() == scan }
                .map { it.proposedBinLocationName }
                .distinct()
        PlacementViewMode.BY_PRODUCT ->
            lines
                .filter { it.matchesBarcode(scan) }
                .map { it.skuNumber }
                .distinct()
    }
    // Detail opens only when exactly one key matches. No matches, or several, give Invalid.
    val key = matches.singleOrNull()
    return if (key != null) {
        PlacementOverviewScanRoute.OpenDetail(key)
    } else {
        PlacementOverviewScanRoute.Invalid
    }
}

fun routePlacementDetailScan(
    scanned: String,
    mode: PlacementViewMode,
    key: String,
    lines: List<PlacementLine>,
): PlacementDetailScanRoute {
    val scan = scanned.normalizedScan()
    if (scan.isEmpty()) return PlacementDetailScanRoute.Invalid
    val detailLines = placementDetailLines(lines, mode, key)
    val scanIsBinScope =
        when (mode) {
            // In BY_BIN mode the scan confirms the open bin if it equals the key and the bin has
            // lines. In BY_PRODUCT mode it confirms if any line's barcode matches.
            PlacementViewMode.BY_BIN -> detailLines.isNotEmpty() && key.normalizedScan() == scan
            PlacementViewMode.BY_PRODUCT -> detailLines.any { it.matchesBarcode(scan) }
        }
    // Line matches come from the other dimension: barcodes inside a bin, or bin names inside a
    // product.
    val skuMatches =
        detailLines.filter { line ->
            when (mode) {
                PlacementViewMode.BY_BIN -> line.matchesBarcode(scan)
                PlacementViewMode.BY_PRODUCT ->
                    line.proposedBinLocationName.normalizedScan() == scan
            }
        }
    // A scan that matches both the current detail and a line is treated as ambiguous.
    return when {
        skuMatches.size > 1 || (scanIsBinScope && skuMatches.isNotEmpty()) -> PlacementDetailScanRoute.Ambiguous
        scanIsBinScope -> PlacementDetailScanRoute.ConfirmCurrent
        // For example, in BY_BIN mode a barcode found on one line selects that line's id. A
        // barcode found on two lines is Ambiguous.
        skuMatches.size == 1 -> PlacementDetailScanRoute.SelectLine(skuMatches.single().id)
        else -> PlacementDetailScanRoute.Invalid
    }
}
