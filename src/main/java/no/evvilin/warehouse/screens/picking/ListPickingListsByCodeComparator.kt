/*
 * Orders filter options by code, and uses the name for an option whose code is null.
 */
package no.evvilin.warehouse.screens.picking

class ListPickingListsByCodeComparator : Comparator<PickingCampaignFilterOption> {
    override fun compare(
        a: PickingCampaignFilterOption,
        b: PickingCampaignFilterOption
    ): Int {
        val left = a.code ?: a.name
        val right = b.code ?: b.name
        // compareValues places a null key before any non-null one.
        return compareValues(left, right)
    }
}
