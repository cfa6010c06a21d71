package no.evvilin.warehouse.screens.picking

import kotlin.comparisons.compareValues

// Orders entries by the second value of their leading pair.
class PickingWarehouseZoneComparator<T> : Comparator<Pair<Pair<String, String>, T?>> {
    /**
     * The first string and the T value are ignored, so such ties compare equal.
     */
    override fun compare(
        o1: Pair<Pair<String, String>, T?>,
        o2: Pair<Pair<String, String>, T?>
    ): Int = compareValues(o1.first.second, o2.first.second)
}
