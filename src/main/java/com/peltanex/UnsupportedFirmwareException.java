package com.peltanex;

/**
 * Thrown when the connected reader's firmware does not support a call.
 */
public class UnsupportedFirmwareException extends Exception {
    public UnsupportedFirmwareException(String message) {
        super(message);
    }
}
