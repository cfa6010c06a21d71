package no.evvilin.warehouse.screens.picking

/**
 * Private, so it is visible only within this file.
 */
private enum class PickingListFilterType {
    ZONE,
    CUSTOMER,
    ORDER_TYPE,
    CAMPAIGN
}
