/*
 * Stand-in for the barcode device SDK (see AidcManager).
 */
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {
    public UnsupportedPropertyException(String message) {
        super(message);
    }
}
