/*
 * Pairs titled options with functions reading and replacing their selection in
 * CountTaskFilterState.
 */
package no.evvilin.warehouse.screens.counting

internal data class FilterSheetSpec(
    val title: String,
    val options: List<Pair<String, String>>,
    val selected: (CountTaskFilterState) -> Set<String>,
    val update: (CountTaskFilterState, Set<String>) -> CountTaskFilterState,
)
