/*
 * Receives batches of tag reads; the default implementation ignores them.
 */
package com.honeywell.rfidservice.rfid;

public interface OnTagReadListener {
    default void onTagRead(TagReadData[] tagReadDatas) {}
}
