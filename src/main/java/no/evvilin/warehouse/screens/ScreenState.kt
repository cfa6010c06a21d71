package no.evvilin.warehouse.screens

import no.evvilin.warehouse.homeless.BleDeviceScannerDevice

/**
 * The readers found so far by the Bluetooth scan, keyed by device id.
 */
data class ScreenState(
    val bleDevices: Map<String, BleDeviceScannerDevice> = emptyMap()
)
