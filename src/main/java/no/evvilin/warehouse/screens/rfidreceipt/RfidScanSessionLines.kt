/*
 * Holds a session's lines with its ids and an optional lines version.
 */
package no.evvilin.warehouse.screens.rfidreceipt

data class RfidScanSessionLines(
    val id: String,
    val warehouseId: String,
    val readSetId: String,
    val linesVersion: Long?,
    val lines: List<RfidScanSessionLine>,
)
