package no.evvilin.warehouse.screens.counting

/** UI state for [InventoryCountTaskListScreen]. */
internal data class InventoryCountTaskListScreenState(
    val isLoading: Boolean = true,
    val rows: List<InventoryCountTaskQueryResponseItem> = emptyList(),
    val activeFilters: CountTaskFilterState = CountTaskFilterState(),
    val activeFilterSheet: CountTaskFilterType? = null,
    val errorMessage: String? = null,
)
