/*
 * Stand-in for the barcode device SDK (see AidcManager). A failed decode; the stand-in never raises one, since scans are handed in whole.
 */
package com.honeywell.aidc;

public final class BarcodeFailureEvent {
}
