/*
 * ServiceConnection for a USB firmware update. When UpdateService binds, it starts the update with
 * the file uri, a UsbUpdateController that drives the service's USB reader, and a
 * UsbUpdateCallback for the result. Its fields are the state those helpers share: the client
 * listener, the one-element connections array used to unbind, and the succeeded flag that the
 * progress listener sets and the controller reads.
 */
package com.honeywell.rfidservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.honeywell.UpdateService.ResultCallback;
import com.honeywell.UpdateService.UpdateRequest;
import com.honeywell.UpdateService.UpdateService;
import com.peltanex.UsbFirmwareUpdateListener;

class UsbUpdateConnection implements ServiceConnection {
    final RfidService service;
    final UsbFirmwareUpdateListener listener;
    final ServiceConnection[] connections;
    UpdateService.UpdateBinder updateService;
    final Uri uri;
    private final ResultCallback callback;
    /**
     * An array so the helpers can change it through a final field; UsbUpdateProgressListener sets
     * it before it notifies.
     */
    final boolean[] succeeded = { false };
    final UsbFirmwareUpdateListener progressListener;
    private final UpdateRequest updateController;

    UsbUpdateConnection(RfidService service, UsbFirmwareUpdateListener listener, ServiceConnection[] connections, Uri uri) {
        this.service = service;
        this.listener = listener;
        this.connections = connections;
        this.uri = uri;
        this.updateService = null;
        this.callback = new UsbUpdateCallback(this);
        this.progressListener = new UsbUpdateProgressListener(this);
        // Each helper keeps a reference to this connection and reads its fields when UpdateService
        // calls it.
        this.updateController = new UsbUpdateController(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        updateService = (UpdateService.UpdateBinder) service;
        updateService.startUsbUpdate(uri,
                                    updateController,
                                    callback);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        updateService = null;
    }
}
