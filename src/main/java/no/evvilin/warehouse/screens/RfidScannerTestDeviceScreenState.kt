package no.evvilin.warehouse.screens

/**
 * The tags read so far, keyed by EPC.
 */
data class RfidScannerTestDeviceScreenState(
    val scanResults: Map<String, RfidScannerTestDeviceScreenScanResult> = emptyMap()
)
