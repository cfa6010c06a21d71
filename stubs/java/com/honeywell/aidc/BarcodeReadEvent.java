/*
 * Stand-in for the barcode device SDK (see AidcManager). A barcode read, as the device's engine reports it.
 */
package com.honeywell.aidc;

public final class BarcodeReadEvent {
    private final String barcodeData;

    public BarcodeReadEvent(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
