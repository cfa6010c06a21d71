/*
 * Two filter kinds, matching the assignee and status sets in CountTaskFilterState.
 */
package no.evvilin.warehouse.screens.counting

internal enum class CountTaskFilterType { ASSIGNEE, STATUS }
