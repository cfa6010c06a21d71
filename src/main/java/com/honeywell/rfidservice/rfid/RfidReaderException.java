package com.honeywell.rfidservice.rfid;

/**
 * Checked exception of the public reader calls.
 */
public class RfidReaderException extends Exception {
    public RfidReaderException(String message) {
        super(message);
    }
}
