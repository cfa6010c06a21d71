/*
 * Stand-in for the barcode device SDK (see AidcManager).
 */
package com.honeywell.aidc;

public class InvalidScannerNameException extends Exception {
    public InvalidScannerNameException(String message) {
        super(message);
    }
}
