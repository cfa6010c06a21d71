package com.honeywell.rfidservice;

import com.peltanex.UsbFirmwareUpdateListener;

/**
 * Forwards progress to the client listener and wakes applyFirmware, which waits on this object's
 * monitor. succeeded is set before the notify so the woken thread sees it. The outcome reaches the
 * client listener once, through UsbUpdateCallback.
 */
class UsbUpdateProgressListener implements UsbFirmwareUpdateListener {
    final UsbUpdateConnection connection;

    UsbUpdateProgressListener(UsbUpdateConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onProgressChanged(int progress) {
        connection.listener.onProgressChanged(progress);
    }

    @Override
    public void onUpdateFailed(FailedReason reason) {
        synchronized (connection.progressListener) {
            connection.progressListener.notifyAll();
        }

    }

    @Override
    public void onUpdateSucceed() {
        connection.succeeded[0] = true;
        synchronized (connection.progressListener) {
            connection.progressListener.notifyAll();
        }

    }
}
