/*
 * Starts a Bluetooth LE scan at once and passes each named device that carries manufacturer data
 * under one company ID to the caller's callback; the returned function stops that same scan.
 */
package no.evvilin.warehouse.homeless

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context

private const val HONEYWELL_COMPANY_ID = 1318 // 0x0526

fun createBleDeviceScanner(
    ctx: Context,
    onScanResult: (result: BleDeviceScannerDevice) -> Unit
): () -> Unit {
    val bluetoothAdapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE)
            as BluetoothManager).adapter
    // Throws if the adapter has no LE scanner, as when Bluetooth is off.
    val scanner = bluetoothAdapter.bluetoothLeScanner!!
    val scanningCallback = object : ScanCallback() {
        // Each advertisement arrives here, so one device can be reported many times.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.device.name
            if (name != null) {
                val companyData = result.scanRecord
                    ?.getManufacturerSpecificData(HONEYWELL_COMPANY_ID)
                if (companyData != null) {
                    onScanResult(
                        BleDeviceScannerDevice(
                            deviceId = result.device.address,
                            device = result.device,
                            name = result.device.name,
                            signalStrength = result.rssi,
                        )
                    )
                }
            }
        }
    }
    scanner.startScan(
        scanningCallback
    )
    // The caller must invoke this to end the scan.
    return { scanner.stopScan(scanningCallback) }
}
