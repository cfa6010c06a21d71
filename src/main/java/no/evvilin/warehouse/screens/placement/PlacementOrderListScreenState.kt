/*
 * Defaults describe the starting state: loading, with no rows and no error message.
 */
package no.evvilin.warehouse.screens.placement

data class PlacementOrderListScreenState(
    val isLoading: Boolean = true,
    val rows: List<PlacementOrderQueryResponseItem> = emptyList(),
    val errorMessage: String? = null
)
