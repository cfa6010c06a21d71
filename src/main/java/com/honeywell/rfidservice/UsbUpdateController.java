/*
 * Adapts RfidService's USB reader to the UpdateRequest steps that UpdateService calls: connecting,
 * starting the pre-update stage, checking readiness, applying the firmware and completing with a
 * disconnect. applyFirmware blocks until UsbUpdateProgressListener signals the end of the
 * transfer.
 */
package com.honeywell.rfidservice;

import android.net.Uri;

import com.honeywell.UpdateService.ResultCallback.ResultCode;
import com.honeywell.UpdateService.UpdateRequest;

class UsbUpdateController implements UpdateRequest {
    final UsbUpdateConnection connection;

    UsbUpdateController(UsbUpdateConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean isAsync() {
        // connectDevice(null) can only succeed through its USB branch, so this is true when
        // usbReader has data.
        return connection.service.connectDevice(null);
    }

    @Override
    public ResultCode getPreResult() {
        return (connection.service.usbReader.startFotaUpdate()) ?
                ResultCode.SUCCESS : ResultCode.IO_ERR;
    }

    @Override
    public ResultCode getPostResult() {
        return ResultCode.SUCCESS;
    }
    

    @Override
    
    public boolean isReady() {
        return connection.service.deviceConnected;
    }

    @Override
    public boolean isComplete() {
        // Completion disconnects the reader; in USB mode disconnect returns true.
        return connection.service.disconnect();
    }

    @Override
    public ResultCode applyFirmware(Uri firmwareUri) {
        // The monitor is held from before the update starts until wait releases it, so the
        // listener's notifyAll, which needs the same monitor, cannot slip in before the wait
        // begins.
        synchronized (connection.progressListener) {
            connection.service.usbReader.updateFirmware(firmwareUri.getPath(), connection.progressListener);
            // Wait here to notify the result.
            try {
                connection.progressListener.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return ResultCode.IO_ERR;
            }
        }
        if (connection.succeeded[0]) {
            return ResultCode.SUCCESS;
        } else {
            return ResultCode.IO_ERR;
        }
    }

    
}
