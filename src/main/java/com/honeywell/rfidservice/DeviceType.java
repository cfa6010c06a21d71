/*
 * Lists the ways a reader can be attached.
 */
package com.honeywell.rfidservice;

public enum DeviceType {
    DEVICE_TYPE_BLE,
    DEVICE_TYPE_USB,
    DEVICE_TYPE_SERIAL,
}
