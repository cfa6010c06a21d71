/*
 * Filter selection that starts with no assignees and with DEFAULT_STATUSES as the statuses.
 */
package no.evvilin.warehouse.screens.counting

internal data class CountTaskFilterState(
    val selectedAssigneeIds: Set<String> = emptySet(),
    val selectedStatuses: Set<String> = DEFAULT_STATUSES,
)
