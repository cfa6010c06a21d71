/*
 * Holds an id, a BarcodeScanMode and a callback taking a String.
 */
package no.evvilin.warehouse.homeless

data class ScanRegistration(
    val id: Long,
    val mode: BarcodeScanMode,
    val onScan: (String) -> Unit,
)
