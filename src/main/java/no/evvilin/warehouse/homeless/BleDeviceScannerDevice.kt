/*
 * Holds one scan hit: the device, its name, RSSI and address.
 */
package no.evvilin.warehouse.homeless

import android.bluetooth.BluetoothDevice

data class BleDeviceScannerDevice(
    val device: BluetoothDevice,
    val name: String,
    val signalStrength: Int,
    val deviceId: String
)
