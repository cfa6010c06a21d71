/*
 * Enum of the three warehouse kinds, normal, store and virtual, with no extra data.
 */
package no.evvilin.warehouse.screens.counting

enum class WarehouseType {
    NORMAL,
    STORE,
    VIRTUAL
}
