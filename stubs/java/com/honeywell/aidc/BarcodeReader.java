/*
 * Stand-in for the barcode device SDK's reader (see AidcManager). It keeps the properties it is
 * given and applies the trigger ones to handed-in scans as the device's engine would: none reach
 * the listeners while the reader is not claimed or TRIG_CONTROL_MODE is "disable", in
 * "clientControl" only while decoding, and in continuous scan mode a repeat of the same symbol
 * within the same-symbol timeout is dropped.
 */
package com.honeywell.aidc;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    public interface MenuCommandListener {
        void onMenuCommandResponseEvent(MenuCommandEvent event);
    }

    private final AidcManager manager;
    /** The USB handle behind the reader "dcs.scanner.rfid", null for the imager. */
    private final RfidHandle handle;
    private final List<MenuCommandListener> menuListeners = new CopyOnWriteArrayList<>();
    private final List<TriggerListener> triggerListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private final List<BarcodeListener> barcodeListeners = new CopyOnWriteArrayList<>();
    private boolean claimed;
    private boolean closed;
    private boolean decoding;
    private String lastData;
    private long lastScanMs;

    BarcodeReader(AidcManager manager, RfidHandle handle) {
        this.manager = manager;
        this.handle = handle;
    }

    public synchronized void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public synchronized void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    /** Only the USB handle has a trigger that the stand-in reports. */
    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void addMenuCommandListener(MenuCommandListener listener) {
        menuListeners.add(listener);
    }

    /** Goes to the USB handle while the reader is claimed; the imager has nothing to answer. */
    public void sendMenuCommand(String property, String command) throws UnsupportedPropertyException {
        Log.d("AidcStandIn", property + " " + command);
        if (handle != null && claimed) handle.receive(this, command);
    }

    void answer(String response) {
        for (MenuCommandListener listener : menuListeners) {
            listener.onMenuCommandResponseEvent(new MenuCommandEvent(response));
        }
    }

    void triggered(TriggerStateChangeEvent event) {
        for (TriggerListener listener : triggerListeners) {
            listener.onTriggerEvent(event);
        }
    }

    public synchronized void claim() throws ScannerUnavailableException {
        if (closed) throw new ScannerUnavailableException("reader is closed");
        claimed = true;
    }

    public synchronized void release() {
        claimed = false;
        decoding = false;
    }

    public void close() {
        synchronized (this) {
            release();
            closed = true;
        }
        manager.closed(this);
        if (handle != null) handle.closed(this);
    }

    public synchronized void decode(boolean on) {
        decoding = on;
    }

    public void aim(boolean on) {
    }

    public void light(boolean on) {
    }

    /** Good- and bad-read feedback (beep, light) of the device. */
    public void notify(String feedback) {
        Log.d("AidcStandIn", "notify " + feedback);
    }

    void handIn(String data) {
        synchronized (this) {
            String control = String.valueOf(properties.get("TRIG_CONTROL_MODE"));
            if (!claimed || control.equals("disable") || (control.equals("clientControl") && !decoding)) return;
            long now = SystemClock.uptimeMillis();
            boolean repeat = data.equals(lastData) && "continuous".equals(properties.get("TRIG_SCAN_MODE"))
                    && Boolean.TRUE.equals(properties.get("TRIG_SCAN_SAME_SYMBOL_TIMEOUT_ENABLED"))
                    && now - lastScanMs < Long.parseLong(String.valueOf(properties.get("TRIG_SCAN_SAME_SYMBOL_TIMEOUT")));
            lastData = data;
            lastScanMs = now;
            if (repeat) return;
        }
        for (BarcodeListener listener : barcodeListeners) {
            listener.onBarcodeEvent(new BarcodeReadEvent(data));
        }
    }
}
