/*
 * Holds one line's quantity to pick and its picked quantity, which may be null.
 */
package no.evvilin.warehouse.screens.picking

internal data class LineProgress(
    val id: String,
    val quantityToPick: Int,
    val pickedQuantity: Int?
)
