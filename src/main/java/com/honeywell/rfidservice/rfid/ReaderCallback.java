package com.honeywell.rfidservice.rfid;

/**
 * Progress is reported as completed against total, e.g. 3 of 10 steps.
 */
public interface ReaderCallback {
    /**
     * Called when an error occurs.
     *
     * @param msg The message of the exception.
     */
    void onError(String msg);

    /**
     * <p>When the last operation is completed, this function is called back</p>
     */
    void onComplete();

    /**
     * <p>This function is called during operation</p>
     *
     * @param completed The number of operation completed time.
     * @param total     The number of total operation time.
     */
     void onProgress(long completed, long total);
}
