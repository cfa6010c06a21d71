/*
 * Optional inventory and locate callbacks; each one defaults to doing nothing.
 */
package com.honeywell.rfidservice.rfid;

public interface ReadTagListener {
    default void onInventoryTag() {}

    default void onStartLocateTag() {}

    default void onLocateTagRead(int rssi) {}

    default void onStopLocateTag() {}
}
