package no.evvilin.warehouse

data class WarehouseSession(
    val warehouses: List<WarehouseOption> = emptyList(),
    val selectedWarehouseId: String? = null,
    val loaded: Boolean = false,
    val select: (String) -> Unit = {},
) {
    // Null when nothing is selected or the selected id is not among the loaded warehouses.
    val selectedWarehouse: WarehouseOption?
        get() = warehouses.firstOrNull { it.id == selectedWarehouseId }

    /** True once the list was loaded and the selection, if any, is part of it. */
    val ready: Boolean
        get() = loaded && (selectedWarehouseId == null || selectedWarehouse != null)
}
