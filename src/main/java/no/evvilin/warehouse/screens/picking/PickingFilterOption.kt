/*
 * Describes one selectable filter entry, which is enabled unless stated otherwise.
 */
package no.evvilin.warehouse.screens.picking

data class PickingFilterOption(
    val id: String,
    val label: String,
    val enabled: Boolean = true,
)
