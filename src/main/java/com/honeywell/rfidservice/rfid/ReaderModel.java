/*
 * Reader hardware types; UNKNOWN is the status that HonSerialReader's fallback stub reports.
 */
package com.honeywell.rfidservice.rfid;

/**
 * Reader's type
 */
public enum  ReaderModel {
    SILION,

    E710,

    UNKNOWN
}
