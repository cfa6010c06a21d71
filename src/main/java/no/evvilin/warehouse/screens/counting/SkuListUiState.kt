package no.evvilin.warehouse.screens.counting

import no.evvilin.warehouse.homeless.WarehouseSkuQueryResponseItem

/**
 * Defaults give the idle screen: nothing selected or flashed, no lookup or save in flight, no
 * error. All fields are vals, so changes need copy().
 */
data class SkuListUiState(
    /** Line currently selected for editing, if any. */
    val selectedLineId: String? = null,
    /** In-progress quantity-edit input. */
    val editQtyText: String = "",
    /** Line to highlight, if any. */
    val flashedLineId: String? = null,
    /** True while a barcode lookup is in flight. */
    val isLookingUpBarcode: Boolean = false,
    /** True while saving is in flight. */
    val isSaving: Boolean = false,
    /** Error from the last scan, if any. */
    val scanError: String? = null,
    /** SKU found by the barcode lookup, if any. */
    val foundSku: WarehouseSkuQueryResponseItem? = null,
)
