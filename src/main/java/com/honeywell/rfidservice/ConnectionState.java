package com.honeywell.rfidservice;

/**
 * State of the link to the reader.
 */
public enum ConnectionState {
    STATE_CONNECTED,
    STATE_CONNECTING,
    STATE_DISCONNECTED
}
