/*
 * Holds one campaign choice for picking filters; its code may be null.
 */
package no.evvilin.warehouse.screens.picking

data class PickingCampaignFilterOption(
    val id: String,
    val code: String?,
    val name: String,
)
