/*
 * Receives firmware update progress and outcome; every method has an empty default, so
 * implementers override only what they need, and Errors classifies failures passed to
 * onUpdateFailed(String, Errors).
 */
package com.honeywell.rfidservice;

public interface RfidFirmwareUpdateListener {
    default void onUpdateFinished() {
    }

    @Deprecated
    default void onUpdateFailed() {
    }

    @Deprecated
    default void onUpdateFailed(String msg) {
    }

    enum Errors {
        INVALID_FIRMWARE_FILE,
        INTERNAL_ERROR,
        NOT_RFID_FIRMWARE,
        CANNOT_GET_VERSION,
        VERSION_NOT_SATISFIED,
        UPGRADE_FAILURE,
        FIRMWARE_READER_NOT_MATCH,
    }

    default void onUpdateFailed(String msg, Errors error) {
    }

    default void onProgressChanged(int progress) {
    }
}
