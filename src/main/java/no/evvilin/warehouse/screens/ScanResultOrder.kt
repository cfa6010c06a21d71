package no.evvilin.warehouse.screens

/**
 * Fewest reads first; results read equally often are ordered by EPC.
 */
class ScanResultOrder : Comparator<RfidScannerTestDeviceScreenScanResult> {
    override fun compare(a: RfidScannerTestDeviceScreenScanResult, b: RfidScannerTestDeviceScreenScanResult): Int =
        compareValuesBy(a, b, { it.numTimesScanned }, { it.epc })
}
