/*
 * Holds a count task's row totals, flagged count and recount/confirm flags.
 */
package no.evvilin.warehouse.screens.counting

data class CountTaskSummary(
        val totalRows: Long,
        val countedRows: Long,
        val flaggedCount: Int,
        val recountMode: Boolean,
        val canConfirm: Boolean,
)
