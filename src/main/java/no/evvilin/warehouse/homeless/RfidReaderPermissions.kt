package no.evvilin.warehouse.homeless

import android.Manifest
import android.os.Build

/**
 * Runtime permissions for finding and connecting to readers over Bluetooth LE: the Bluetooth ones
 * from Android 12, fine location before.
 */
fun rfidReaderPermissions(): List<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
