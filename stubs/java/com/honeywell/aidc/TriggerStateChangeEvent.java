/*
 * Stand-in for the barcode device SDK (see AidcManager). A press or release of the hardware trigger, which the stand-in does not have.
 */
package com.honeywell.aidc;

public final class TriggerStateChangeEvent {
}
