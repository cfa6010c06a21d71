/*
 * Stand-in for the barcode device SDK (see AidcManager). A press or release of the USB handle's trigger (see RfidHandle).
 */
package com.honeywell.aidc;

public final class TriggerStateChangeEvent {
}
