/*
 * Binds to UpdateService for a Bluetooth firmware update and, once the binder arrives, starts the
 * update with the caller's context, uri, listener and controller plus the service's reader and
 * updateReader. The one-element connections array holds this object, so its
 * BluetoothUpdateCallback can unbind exactly this connection when the result comes back. If the
 * update service disconnects, the binder reference is dropped.
 */
package com.honeywell.rfidservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.honeywell.UpdateService.FirmwareController;
import com.honeywell.UpdateService.ResultCallback;
import com.honeywell.UpdateService.UpdateService;

class BluetoothUpdateConnection implements ServiceConnection {
    final RfidService service;
    UpdateService.UpdateBinder updateService;
    final Context context;
    final Uri uri;
    final RfidFirmwareUpdateListener listener;
    private final ResultCallback callback;
    final FirmwareController controller;
    final ServiceConnection[] connections;

    BluetoothUpdateConnection(RfidService service, ServiceConnection[] connections, Context context,
                              Uri uri, RfidFirmwareUpdateListener listener, FirmwareController controller) {
        this.service = service;
        this.connections = connections;
        this.context = context;
        this.uri = uri;
        this.listener = listener;
        this.controller = controller;
        this.updateService = null;
        this.callback = new BluetoothUpdateCallback(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        updateService = (UpdateService.UpdateBinder) service;
        // updateReader must already be prepared: outside serial mode, updateBtFirmware only binds
        // after initConnectedReader has set it.
        updateService.startUpdate(context,
                uri,
                this.service.reader,
                this.service.updateReader,
                callback,
                listener,
                controller);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        this.updateService = null;
    }
}
