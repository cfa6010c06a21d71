/*
 * Stand-in for the barcode device SDK (see AidcManager). A connected scanner, by name.
 */
package com.honeywell.aidc;

public final class BarcodeReaderInfo {
    private final String name;

    public BarcodeReaderInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
