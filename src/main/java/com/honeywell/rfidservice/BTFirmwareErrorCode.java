package com.honeywell.rfidservice;

/**
 * Result of checking a Bluetooth firmware file: NONE when no check could be made.
 */
public enum BTFirmwareErrorCode {
    NONE,
    VALID_FILE,
    INVALID_FILE
}
