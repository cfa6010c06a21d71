package no.evvilin.warehouse.screens.counting

/**
 * Blind counted-entry view of one task: its bins, the counted lines, and the
 * number of the task's bins still pending.
 */
data class InventoryCountTaskForCounting(
    val task: InventoryCountTaskType,
    val bins: List<InventoryCountTaskBlindBin>,
    val lines: List<InventoryCountTaskBlindLine>,
    val pendingBinCount: Int,
)
