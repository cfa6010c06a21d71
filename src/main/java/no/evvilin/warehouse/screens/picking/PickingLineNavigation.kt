package no.evvilin.warehouse.screens.picking

import no.evvilin.warehouse.homeless.PickingListLineEntity

/**
 * Returns the line after [currentLineId] in [sortedLineIds], or the first unpicked line when
 * [currentLineId] is the last one.
 * Returns null when [currentLineId] is not in [sortedLineIds] or no line in [linesById] is left unpicked.
 */
fun nextPickingLineId(
    currentLineId: String,
    sortedLineIds: List<String>,
    linesById: Map<String, PickingListLineEntity>
): String? {
    val idx = sortedLineIds.indexOf(currentLineId)
    if (idx < 0) return null
    // Lines missing from linesById never count as unpicked.
    val firstUnpickedAnywhere = sortedLineIds.firstOrNull { id ->
        val line = linesById[id]
        line != null && line.pickedQuantity == null
    }
    return when {
        // Once every line is picked, null is returned even if a following line exists.
        firstUnpickedAnywhere == null -> null
        else -> sortedLineIds.getOrNull(idx + 1) ?: firstUnpickedAnywhere
    }
}
