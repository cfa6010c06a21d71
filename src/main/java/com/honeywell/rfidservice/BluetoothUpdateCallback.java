package com.honeywell.rfidservice;

import com.honeywell.UpdateService.ResultCallback;

/**
 * Whatever the result, the update service is unbound, even once it has disconnected; connections[0] is this
 * update's own connection.
 */
class BluetoothUpdateCallback implements ResultCallback {
    final BluetoothUpdateConnection connection;

    BluetoothUpdateCallback(BluetoothUpdateConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onResult(int status, ResultCode code, String errorMessage) {
        if (null != connection.connections[0]) {
            connection.service.unbindService(connection.connections[0]);
        }
    }
}
