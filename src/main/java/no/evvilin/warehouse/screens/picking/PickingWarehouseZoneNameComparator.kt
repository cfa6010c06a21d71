/*
 * Orders zone filter options by zoneName with compareValues, which compares strings
 * case-sensitively by character code.
 */
package no.evvilin.warehouse.screens.picking

class PickingWarehouseZoneNameComparator : Comparator<WarehouseZoneFilterOption> {
    override fun compare(a: WarehouseZoneFilterOption, b: WarehouseZoneFilterOption): Int {
        return compareValues(a.zoneName, b.zoneName)
    }
}
