/*
 * Stand-in for the barcode device SDK (com.honeywell.aidc), which no registry serves; only the
 * members that the app and the SDK's scanner package call. There is no scan engine here: a scan is
 * handed in from outside as the broadcast ACTION_SCAN with the barcode text in EXTRA_DATA (by a
 * test, or by a person with "adb shell am broadcast -a com.honeywell.aidc.stub.SCAN --es data 7041"),
 * and reaches the listeners of each open reader as a device's scan would. While an RFID handle is
 * attached (RfidHandle.attach()), it is listed as the connected scanner "dcs.scanner.rfid" too.
 */
package com.honeywell.aidc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AidcManager {
    public static final String ACTION_SCAN = "com.honeywell.aidc.stub.SCAN";
    public static final String EXTRA_DATA = "data";
    /** The device's built-in imager, the one scanner this stand-in has. */
    static final String IMAGER = "dcs.scanner.imager";

    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    private final Context context;
    private final List<BarcodeReader> readers = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver scans = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String data = intent.getStringExtra(EXTRA_DATA);
            if (data == null) return;
            for (BarcodeReader reader : readers) {
                reader.handIn(data);
            }
        }
    };

    private AidcManager(Context context) {
        this.context = context.getApplicationContext();
        ContextCompat.registerReceiver(this.context, scans, new IntentFilter(ACTION_SCAN), ContextCompat.RECEIVER_EXPORTED);
    }

    /** Like the device's service binding, the manager arrives later on the main thread. */
    public static void create(Context context, CreatedCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCreated(new AidcManager(context)));
    }

    public BarcodeReader createBarcodeReader() {
        return createBarcodeReader((RfidHandle) null);
    }

    private BarcodeReader createBarcodeReader(RfidHandle handle) {
        BarcodeReader reader = new BarcodeReader(this, handle);
        readers.add(reader);
        if (handle != null) handle.opened(reader);
        return reader;
    }

    public BarcodeReader createBarcodeReader(String name) throws InvalidScannerNameException {
        RfidHandle handle = RfidHandle.attached();
        if (handle != null && RfidHandle.NAME.equals(name)) return createBarcodeReader(handle);
        if (!IMAGER.equals(name)) throw new InvalidScannerNameException(name);
        return createBarcodeReader();
    }

    public List<BarcodeReaderInfo> listConnectedBarcodeDevices() {
        List<BarcodeReaderInfo> devices = new ArrayList<>();
        devices.add(new BarcodeReaderInfo(IMAGER));
        if (RfidHandle.attached() != null) devices.add(new BarcodeReaderInfo(RfidHandle.NAME));
        return devices;
    }

    void closed(BarcodeReader reader) {
        readers.remove(reader);
    }

    public void close() {
        for (BarcodeReader reader : readers) {
            reader.close();
        }
        try {
            context.unregisterReceiver(scans);
        } catch (IllegalArgumentException alreadyClosed) {
            // close() was called before.
        }
    }
}
