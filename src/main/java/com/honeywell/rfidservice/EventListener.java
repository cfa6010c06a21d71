package com.honeywell.rfidservice;

import android.bluetooth.BluetoothDevice;

import com.honeywell.rfidservice.rfid.RfidReader;
import com.peltanex.UsbPort;

/**
 * Events of the RFID service. Every callback has an empty default body, so an implementation
 * overrides only the events it needs.
 */
public interface EventListener {
    /**
     * @param device The Bluetooth address, or the USB device name.
     */
    default void onDeviceConnected(Object device) {}

    default void onDeviceDisconnected(Object device) {}

    default void onReaderCreated(boolean success, RfidReader reader) {}

    default void onRfidTriggered(boolean pressed) {}

    default void onTriggerModeSwitched(TriggerMode mode) {}

    default void onUsbDeviceAttached(UsbPort port) {}

    default void onUsbDeviceDetached(UsbPort port) {}

    default void onReadRemoteRssi(BluetoothDevice device, int rssi) {}

    default void onReceivedFindingTag(int rssi) {}
}
