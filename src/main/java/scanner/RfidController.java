/*
 * Connects an RFID reader through the AIDC barcode service and relays its events as broadcasts.
 * connect() asks AidcManager for an instance asynchronously. The creation callback then runs under
 * the shared lock, finds the reader by name, wraps it in a ScannerSession, attaches the tag
 * listener and the inventory/key callback, and announces the device with a local broadcast. Most
 * public methods forward to that session and do nothing, or return a failure value, while it is
 * null. A firmware update registers an XmodemSender as an extra tag listener on the session so
 * that reader responses reach it, and disconnect() unwinds these steps in reverse.
 */
package scanner;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReaderInfo;
import com.honeywell.aidc.InvalidScannerNameException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.honeywell.rfidservice.TriggerMode;
import com.peltanex.UsbFirmwareUpdateListener;
import com.peltanex.UsbPort;
import com.peltanex.util.ByteUtil;

import app.rfid.command.DeviceCallback;
import localbroadcast.LocalBroadcastManager;
import xmodem.XmodemSender;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RfidController {

    private AidcManager aidcManager;
    private ScannerSession scanner;
    private XmodemSender firmwareUpdater;
    private DataReceiver tagListener;
    private LocalBroadcastManager broadcaster;
    private UsbManager usbManager;
    /**
     * Set by findUsbPort on a match and never cleared here; connectScanner and disconnect read it
     * to name the device in their broadcasts.
     */
    private UsbPort usbPort = null;

    // Guards the AidcManager and the creation of the scanner session
    private final Object lock = new Object();

    private Context context;

    public RfidController(Context context) {
        // Keeps the application context rather than the caller's, so the controller does not hold
        // an Activity; every system service and broadcast below goes through it.
        this.context = context.getApplicationContext();
        broadcaster = LocalBroadcastManager.getInstance(this.context);
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * A missing keyguard service counts as locked, which suppresses the scan-button broadcasts.
     */
    private boolean isKeyguardUnlocked() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null) {
            return false;
        }
        return !keyguardManager.isKeyguardLocked();
    }

    /**
     * Rescans the USB device list on every call instead of looking at session state, and refreshes
     * the cached usbPort as a side effect.
     */
    public boolean isConnected() {
        UsbPort port = findUsbPort();
        return port != null;
    }

    /**
     * Detaches the updater from the session before cancelling it so no further reader data reaches
     * it. A cancel failure is ignored and the updater is dropped anyway, so the next
     * startFirmwareUpdate builds a fresh one.
     */
    public void stopFirmwareUpdate() {
        if (firmwareUpdater != null) {
            scanner.removeTagListener(firmwareUpdater);
            try {
                firmwareUpdater.cancel();
            } catch (UnsupportedPropertyException e) {
            }
            firmwareUpdater = null;
        }
    }

    /**
     * Releases the reader but keeps the session and its listeners, so openScanner can reclaim it
     * later; returns false with no session.
     */
    public boolean closeScanner() {
        if (scanner != null) {
            return scanner.releaseReader();
        } else {
            return false;
        }
    }

    public boolean openScanner() {
        if (scanner != null) {
            return scanner.ensureReaderOpen();
        } else {
            return false;
        }
    }

    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return false;
        }
        return powerManager.isInteractive();
    }

    /**
     * Requests a manager only when neither a manager nor a session exists, so repeated calls while
     * connected start nothing. The session appears later in createdCallback, and true is returned
     * at once whether or not a reader is ever found.
     */
    public boolean connect() {
        synchronized (lock) {
            if (aidcManager == null && scanner == null) {
                AidcManager.create(context, createdCallback);
            }
        }
        return true;
    }

    /**
     * Returns a port for the first attached device whose vendor and product IDs equal the fixed
     * pair, or null if none match. Path and baud rate are constants rather than values read from
     * the device; the name is the manufacturer and product strings joined by a hyphen.
     */
    public UsbPort findUsbPort() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            int vendorId = device.getVendorId();
            int productId = device.getProductId();
            // Check the vendor and product ID
            if (vendorId == 3118 && productId == 4330) {
                UsbPort port = new UsbPort();
                port.setPath("/dev/ttyACM0");
                port.setBaudrate("115200");
                port.setName(String.format("%s-%s", device.getManufacturerName(), device.getProductName()));
                usbPort = port;
                return port;
            }
        }
        return null;
    }

    public int getChunkSize() {
        if (scanner != null) {
            return scanner.getChunkSize();
        }
        // -1 signals that no session exists.
        return -1;
    }

    public String getPortAddress() {
        // Must stay in step with the path and baud rate set in findUsbPort.
        return "/dev/ttyACM0:115200";
    }

    /**
     * Only sessions created afterwards see this: connectScanner reads the field when it wraps the
     * reader, and an existing session keeps the listener it was given.
     */
    public void setTagListener(DataReceiver tagListener) {
        this.tagListener = tagListener;
    }

    /**
     * Stops any firmware update first, because the updater is registered on the session that is
     * about to close. The session is closed before the manager that created it. The disconnect
     * broadcast goes out whenever a port was ever found, even if no session existed.
     */
    public void disconnect() {
        stopFirmwareUpdate();
        if (scanner != null) {
            scanner.closeSession();
            // Clearing the session, together with the manager below, lets the next connect() start
            // a new manager.
            scanner = null;
        }
        synchronized (lock) {
            if (aidcManager != null) {
                aidcManager.close();
                aidcManager = null;
            }
        }
        if (usbPort != null) {
            Intent intent = new Intent("HON_RFID_DEV_DISCONNECTED");
            intent.putExtra("device", usbPort.getName());
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Unlike applyTriggerMode, this also fires onModeSwitch, so a mode-switch broadcast follows.
     */
    public void setTriggerMode(TriggerMode mode) {
        if (scanner != null) {
            scanner.setTriggerMode(mode);
        }
    }

    public void applyTriggerMode(TriggerMode mode) {
        if (scanner != null) {
            scanner.applyTriggerMode(mode);
        }
    }

    /**
     * Turns session events into broadcasts: inventory start/stop and mode switches go out locally,
     * and key down/up become a KeyEvent broadcast only while the screen is on and the device is
     * unlocked.
     */
    private DeviceCallback scannerListener = new DeviceCallback() {
        private Intent intent = new Intent();
        // Recorded at key-down and reused at key-up, so both events of one press carry the same
        // down time.
        private long downTime = 0L;
        private int keyAction = 0;

        @Override
        public void onInventoryStart() {
            super.onInventoryStart();
            intent.setAction("com.honeywell.bccrfid.BEGIN_INVENTORY");
            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onInventoryStop() {
            super.onInventoryStop();
            intent.setAction("com.honeywell.bccrfid.STOP_INVENTORY");
            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onScanKeyDown() {
            super.onScanKeyDown();
            // Down time and event time are the same moment.
            downTime = SystemClock.uptimeMillis();
            keyAction = KeyEvent.ACTION_DOWN;
            if (isScreenOn() && isKeyguardUnlocked()) {
                KeyEvent keyEvent = new KeyEvent(downTime, downTime, keyAction, 0, 0, 0, -1, 0, 6);
                intent = new Intent("com.honeywell.intent.action.SCAN_BUTTON", null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("android.intent.extra.KEY_EVENT", keyEvent);
                // Sent through the system context with a receiver permission, so only holders of
                // that permission receive it, unlike the local broadcasts.
                context.sendBroadcast(intent, "com.honeywell.rfid.SCAN_BUTTON_broadcast_permission");
            }
        }

        @Override
        public void onScanKeyUp() {
            super.onScanKeyUp();
            long eventTime = SystemClock.uptimeMillis();
            keyAction = KeyEvent.ACTION_UP;
            if (isScreenOn() && isKeyguardUnlocked()) {
                // Pairs with the stored downTime; if no key-down was seen since creation, downTime
                // is still 0.
                KeyEvent keyEvent = new KeyEvent(downTime, eventTime, keyAction, 0, 0, 0, -1, 0, 6);
                intent = new Intent("com.honeywell.intent.action.SCAN_BUTTON", null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("android.intent.extra.KEY_EVENT", keyEvent);
                context.sendBroadcast(intent, "com.honeywell.rfid.SCAN_BUTTON_broadcast_permission");
            }
        }

        @Override
        public void onModeSwitch(int mode) {
            super.onModeSwitch(mode);
            // A fresh intent leaves the shared one untouched; mode is 1 for RFID and 0 for
            // barcode, as ScannerSession passes it.
            Intent intent = new Intent();
            intent.setAction("com.honeywell.bccrfid.MODE_SWITCH");
            intent.putExtra("mode", mode);
            broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onStateChanged(boolean b) {
            super.onStateChanged(b);

        }

    };

    /**
     * Sends the bytes as hex text through the session's menu-command path, which splits long
     * strings. With no session it throws, but a session whose reader is released drops the command
     * without error.
     */
    public void sendHexCommand(byte[] hexBytes) throws UnsupportedPropertyException, IOException {
        if (scanner != null) {
            String hexStr = ByteUtil.bytes2HexStr(hexBytes);
            scanner.sendMenuCommand(hexStr);
        } else {
            throw new IOException("Not connected");
        }
    }

    /**
     * Creates and registers the updater only once; a call while one exists reuses it, swapping the
     * listener and sending the new file. Reader responses that are not trigger or mode markers
     * reach it as tag data.
     */
    public void startFirmwareUpdate(String path, UsbFirmwareUpdateListener listener) {
        if (firmwareUpdater == null) {
            this.firmwareUpdater = new XmodemSender(this.scanner);
            scanner.addTagListener(firmwareUpdater);
        }
        firmwareUpdater.setListener(listener);
        firmwareUpdater.sendFile(path);
    }

    private AidcManager.CreatedCallback createdCallback = new AidcManager.CreatedCallback() {
        @Override
        public void onCreated(AidcManager manager) {
            // The AidcManager is ready: look for the RFID reader among the connected devices
            synchronized (lock) {
                aidcManager = manager;
                List<BarcodeReaderInfo> list = aidcManager.listConnectedBarcodeDevices();
                for (BarcodeReaderInfo item : list) {
                    if ("dcs.scanner.rfid".equals(item.getName())) {
                        connectScanner(aidcManager, item.getName());
                    }
                }
            }
        }
    };


    private void connectScanner(AidcManager manager, String name) {
        try {
            // If this throws, scanner keeps its previous value, null on a first connect, and the
            // connected broadcast below is still sent when a port is found.
            this.scanner = new ScannerSession(manager, name);
            this.scanner.addTagListener(tagListener);
            this.scanner.setInventoryListener(this.scannerListener);
        } catch (InvalidScannerNameException e) {
            e.printStackTrace();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
        }
        // Uses the cached port when there is one, so the USB list is scanned only if none was
        // found before.
        UsbPort port = usbPort != null ? usbPort : findUsbPort();
        if (port != null) {
            Intent intent = new Intent("HON_RFID_DEV_CONNECTED");
            intent.putExtra("device", port.getName());
            broadcaster.sendBroadcast(intent);
        }
    }
}
