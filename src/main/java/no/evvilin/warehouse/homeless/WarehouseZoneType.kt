/*
 * Enumerates five kinds of warehouse zone, from staging to showroom.
 */
package no.evvilin.warehouse.homeless

enum class WarehouseZoneType {
    STAGING,
    PICKING,
    QUARANTINE,
    STORE,
    SHOWROOM,
}
