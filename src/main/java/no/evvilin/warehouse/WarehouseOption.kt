package no.evvilin.warehouse

/**
 * One warehouse of the tenant, as `/normal_warehouses` lists it.
 */
data class WarehouseOption(
    val id: String,
    val name: String,
    val status: String,
    val warehouseType: String,
)

data class WarehouseOptionsResponse(val entities: List<WarehouseOption>)
