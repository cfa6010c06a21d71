/*
 * Holds one scanned EPC and how many times it was read.
 */
package no.evvilin.warehouse.screens

data class RfidScannerTestDeviceScreenScanResult(
    val epc: String,
    val numTimesScanned: Long
)
