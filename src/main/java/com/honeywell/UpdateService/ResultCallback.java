/*
 * Callback that receives an update's outcome as a reader id, a result code and a readable
 * description.
 */
package com.honeywell.UpdateService;

public interface ResultCallback {

    enum ResultCode {
        SUCCESS,
        DEVICE_TYPE_NOT_SUPPORT,
        DEVICE_TYPE_NOT_MATCH,
        INVALID_STATE,
        BUSY,
        INVALID_FILE,
        UNSIGNED_FILE,
        IO_ERR
    }

    void onResult(final int readerId, final ResultCode code, final String description);
}
