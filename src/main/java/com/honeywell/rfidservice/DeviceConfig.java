/*
 * Holds process-wide reader settings in static fields: the device type and the serial port path.
 */
package com.honeywell.rfidservice;

public class DeviceConfig {
    private static DeviceType deviceType;
    private static int portIndex = 0;

    public static int flags;

    public static void setDeviceType(DeviceType type) {
        deviceType = type;
    }

    public static boolean isSerialType() {
        return deviceType == DeviceType.DEVICE_TYPE_SERIAL;
    }

    public static boolean isUsbType() {
        return deviceType == DeviceType.DEVICE_TYPE_USB;
    }

    public static String getSerialPort() {
        // Index 0 gives the bare path; index 2, for example, gives /dev/ttyMSM1:2.
        return portIndex == 0 ? "/dev/ttyMSM1" : "/dev/ttyMSM1:" + portIndex;
    }
}
