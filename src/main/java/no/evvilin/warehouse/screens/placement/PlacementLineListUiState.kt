/*
 * Immutable state whose line ids and scan error default to null, quantity is held as raw text
 * starting empty, and saving starts false.
 */
package no.evvilin.warehouse.screens.placement

data class PlacementLineListUiState(
    val selectedLineId: String? = null,
    val editQtyText: String = "",
    val flashedLineId: String? = null,
    val isSaving: Boolean = false,
    val scanError: String? = null,
)
