package com.honeywell.rfidservice;

/**
 * Checked exception of the Bluetooth reader link.
 */
public class BtReaderException extends Exception {
    public BtReaderException(String message) {
        super(message);
    }
}
