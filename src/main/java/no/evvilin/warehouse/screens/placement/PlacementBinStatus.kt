/*
 * Lists the three placement states a bin row can carry.
 */
package no.evvilin.warehouse.screens.placement

enum class PlacementBinStatus {
    NOT_PLACED,
    PENDING,
    PLACED
}
