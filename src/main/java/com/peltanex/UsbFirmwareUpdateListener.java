package com.peltanex;

/**
 * Every callback has an empty default body, so an implementation overrides only the events it
 * needs.
 */
public interface UsbFirmwareUpdateListener {
    /**
     * Called while the firmware is updating.
     * @param percent Percent of update progress.
     */
    default void onProgressChanged(int percent) {}

    /**
     * Called when the firmware update failed.
     */
    default void onUpdateFailed(FailedReason reason) {}

    enum FailedReason {
        NOT_USB_DEVICE, DISCONNECTED, INVALID_FILE, UNSIGNED_FILE, IO_ERR
    }

    /**
     * Called when the firmware update succeed.
     */
    default void onUpdateSucceed() {}
}
