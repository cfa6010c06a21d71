/*
 * Turns UpdateService's result for a USB update into calls on the client's
 * UsbFirmwareUpdateListener: a success, or a failure reason mapped from the ResultCode. It then
 * unbinds the UsbUpdateConnection that started the update.
 */
package com.honeywell.rfidservice;

import com.honeywell.UpdateService.ResultCallback;
import com.peltanex.UsbFirmwareUpdateListener;

class UsbUpdateCallback implements ResultCallback {
    final UsbUpdateConnection connection;

    UsbUpdateCallback(UsbUpdateConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onResult(int status, ResultCode code, String errorMessage) {

        // status 0 and 2 mean the update succeeded
        if (status != 0 && status != 2) {
            // A failed status whose code has no mapping gives the listener no call at all.
            switch (code) {
                case DEVICE_TYPE_NOT_SUPPORT:
                case DEVICE_TYPE_NOT_MATCH:
                    connection.listener.onUpdateFailed(UsbFirmwareUpdateListener.FailedReason.NOT_USB_DEVICE);
                    break;
                case INVALID_FILE:
                    connection.listener.onUpdateFailed(UsbFirmwareUpdateListener.FailedReason.INVALID_FILE);
                    break;
                case UNSIGNED_FILE:
                    connection.listener.onUpdateFailed(UsbFirmwareUpdateListener.FailedReason.UNSIGNED_FILE);
                    break;
                case IO_ERR:
                case BUSY:
                    connection.listener.onUpdateFailed(UsbFirmwareUpdateListener.FailedReason.IO_ERR);
                    break;
                default:
                    break;
            }
        } else {
            connection.listener.onUpdateSucceed();
        }
        // Unbinding happens for every outcome; connections[0] is the UsbUpdateConnection stored
        // right after it was built.
        if (null != connection.connections[0]) {
            connection.service.unbindService(connection.connections[0]);
        }
    }
}
