/*
 * Selects which communicator subclass CommunicatorFactory.create builds.
 */
package com.honeywell.rfidservice.readers.communicators.defaults.bt;

public enum ConnectionType {
    TYPE_BLE(0),
    TYPE_CLASSIC_BT(1);

    int type;
    ConnectionType(int type) {
        this.type = type;
    }
}
