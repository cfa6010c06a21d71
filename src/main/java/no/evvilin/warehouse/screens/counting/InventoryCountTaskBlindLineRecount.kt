/*
 * One prior recount attempt of a blind line, with optional flag reason.
 */
package no.evvilin.warehouse.screens.counting

data class InventoryCountTaskBlindLineRecount(
    val attemptNo: Int,
    val flagReason: String?,
)
