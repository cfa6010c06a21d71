/*
 * Client-side facade over RfidService: it binds through the application context, keeps the binder
 * it gets back and forwards nearly every call to it. Each forwarding method first runs
 * checkService and, while the binder is missing, logs a warning and returns a fixed fallback such
 * as null, false, zero or a default enum value without calling the service. One instance is shared
 * statically. getInstance builds it lazily and its binder arrives later, so early calls get the
 * fallback, while create waits for the connection and hands over an instance that is ready at
 * once.
 */
package com.honeywell.rfidservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.peltanex.UnsupportedFirmwareException;
import com.peltanex.UsbFirmwareUpdateListener;
import com.peltanex.UsbPort;

import app.firmware.check.FirmwareChecker;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import logging.Logger;

public class RfidManager {
    /**
     * Shared instance: create replaces it on each connection, and getInstance builds it only when
     * absent.
     */
    private static RfidManager instance;

    public interface CreatedCallback {
        default void onCreated(RfidManager manager) {
        }
    }

    /**
     * Guards the lazy creation in getInstance.
     */
    private static final Object instanceLock = new Object();
    /**
     * Kept in this object, not in the service, and changed only by increaseReaderRef and
     * decreaseReaderRef.
     */
    private int readerRefCount = 0;
    /**
     * Null until onServiceConnected stores the binder; checkService tests it before each forwarded
     * call.
     */
    private RfidService.RfidBinder service;
    /**
     * Context and connection of this instance's own binding, kept so releaseBinding can unbind it.
     */
    private Context boundContext;
    private ServiceConnection serviceConnection;
    /**
     * Binding opened by create; each new create unbinds the previous one first, so repeated calls
     * don't stack bindings.
     */
    private static ServiceConnection createConnection;

    /**
     * Returns false and logs while the binder is still null; forwarding methods then skip the
     * service.
     */
    private boolean checkService() {
        if (service == null) {
            Logger.warn("RfidManager", "Service not started!");
            return false;
        }
        return true;
    }

    /**
     * Binds to the service and, on each onServiceConnected, builds a fresh instance around the
     * delivered binder, releases the previous instance's own binding and passes the new instance
     * to callback. The callback runs on the main thread once the platform connects, not inside
     * this call.
     */
    public static void create(Context context, CreatedCallback callback) {
        Context appContext = context.getApplicationContext();
        if (createConnection != null) {
            appContext.unbindService(createConnection);
        }
        appContext.bindService(new Intent(appContext, RfidService.class),
                createConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        Logger.info("RfidManager", "create onServiceConnected");
                        // The shared instance is swapped before the old one unbinds, and only the
                        // old instance's own binding is released; the static create binding stays
                        // open.
                        RfidManager previous = instance;
                        instance = new RfidManager(appContext, iBinder);
                        if (previous != null) {
                            previous.releaseBinding();
                        }
                        callback.onCreated(instance);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        Logger.info("RfidManager", "create onServiceDisconnected");
                    }
                },
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns null for a null context; otherwise the first call creates the instance, whose binder
     * arrives asynchronously, so isReady can be false right after.
     */
    public static RfidManager getInstance(Context context) {
        if (context == null) {
            return null;
        }

        synchronized (instanceLock) {
            if (instance == null) {
                instance = new RfidManager(context);
            }
            return instance;
        }
    }

    /**
     * While unbound, the listener is dropped rather than queued, so register it again once isReady
     * is true.
     */
    public void addEventListener(EventListener listener) {
        if (checkService()) {
            service.addListener(listener);
        }
    }

    /**
     * Returns NONE while unbound.
     */
    public BTFirmwareErrorCode checkUpdateBTFirmware(Uri firmwareFileUri) {
        if (checkService()) {
            return service.validateFirmwareFile(firmwareFileUri);
        }
        return BTFirmwareErrorCode.NONE;
    }

    public boolean connect(Object btDevice) {
        if (service == null) {
            Logger.warn("RfidManager", "Service not started!");
            return false;
        }
        return service.connectDevice(btDevice);
    }

    public void createReader() {
        if (checkService()) {
            service.resetReader();
        }
    }

    /**
     * Decrements the local count. Only when it lands on exactly zero with the service bound does
     * it ask isInventoryReady; otherwise it returns true. For example, going from 2 to 1 returns
     * true with no service call.
     */
    public boolean decreaseReaderRef() {
        readerRefCount--;
        if (0 == readerRefCount && checkService()) {
            return service.isInventoryReady();
        }
        return true;
    }

    public boolean disconnect() {
        if (checkService()) {
            return service.disconnect();
        }
        return false;
    }

    boolean enableBluetoothFota() {
        if (checkService()) {
            return service.isBtReaderPaused();
        }
        return false;
    }

    /**
     * Passes the fixed output path temp_ota.bin in the app's external files directory to
     * checkFirmwareFile. callback gets that path only for VALID_FILE, and the result is returned
     * either way. Returns NONE while unbound.
     */
    BTFirmwareErrorCode extractBTFirmware(Context context, Uri uri, IOnExtractBTFirmware callback) {
        if (checkService()) {
            String outputFile = context.getExternalFilesDir("").getPath() + "/temp_ota.bin";
            BTFirmwareErrorCode result = service.checkFirmwareFile(uri, outputFile);
            if (BTFirmwareErrorCode.VALID_FILE == result) {
                callback.onFirmwareFound(outputFile);
            }
            return result;
        }
        return BTFirmwareErrorCode.NONE;
    }

    /**
     * Wraps the listener so a failure reaches all three onUpdateFailed overloads in turn, so
     * implementers that override only a deprecated one still hear it; progress and finish pass
     * straight through. Returns false while unbound, else the service's answer.
     */
    public boolean firmwareUpdate(String fileName, RfidFirmwareUpdateListener listener) {
        boolean result = false;
        if (checkService()) {
            RfidFirmwareUpdateListener forwardingListener =
                    new RfidFirmwareUpdateListener() {
                        @Override
                        public void onProgressChanged(int i) {
                            listener.onProgressChanged(i);
                        }

                        @Override
                        public void onUpdateFailed(String msg, Errors error) {
                            listener.onUpdateFailed();
                            listener.onUpdateFailed(msg);
                            listener.onUpdateFailed(msg, error);
                        }

                        @Override
                        public void onUpdateFinished() {
                            listener.onUpdateFinished();
                        }
                    };
            result = service.updateFirmwareFromFile(fileName, forwardingListener);
        }
        return result;
    }

    /**
     * Same wrapping as the file-name overload, but the Context and Uri go to updateBtFirmware.
     */
    public boolean firmwareUpdate(Context context, Uri uri, RfidFirmwareUpdateListener listener) {
        boolean result = false;

        if (checkService()) {
            RfidFirmwareUpdateListener forwardingListener = new RfidFirmwareUpdateListener() {
                @Override
                public void onProgressChanged(int i) {
                    listener.onProgressChanged(i);
                }

                @Override
                public void onUpdateFailed(String msg, Errors error) {
                    listener.onUpdateFailed();
                    listener.onUpdateFailed(msg);
                    listener.onUpdateFailed(msg, error);
                }

                @Override
                public void onUpdateFinished() {
                    listener.onUpdateFinished();
                }
            };
            result = service.updateBtFirmware(context, uri, forwardingListener);
        }
        return result;
    }

    /**
     * The USB listener is passed to the service without wrapping.
     */
    public boolean firmwareUpdateForUsb(Uri file, UsbFirmwareUpdateListener listener) {
        if (checkService()) {
            return service.updateUsbFirmware(file, listener);
        }
        return false;
    }

    public UsbPort getAttachedUsbDevice() {
        UsbPort result = null;
        if (checkService()) {
            result = service.getUsbPort();
        }
        return result;
    }

    public int getBatteryChargeCycle() {
        int result = 0;
        if (checkService()) {
            result = service.getBtSignalStrength();
        }
        return result;
    }

    public String getBatteryLevel() {
        String result = null;
        if (checkService()) {
            result = service.getBtDeviceId();
        }
        return result;
    }

    public float getBatteryTemperature() {
        float result = 0;
        if (checkService()) {
            result = service.getBtPowerLevel();
        }
        return result;
    }

    public String getBluetoothModuleAppVersion() {
        String result = null;
        if (checkService()) {
            result = service.getBtHardwareName();
        }
        return result;
    }

    public String getBluetoothModuleHwVersion() {
        String result = null;
        if (checkService()) {
            result = service.getBtSoftwareName();
        }
        return result;
    }

    public String getBluetoothModuleSwVersion() {
        String result = null;
        if (checkService()) {
            result = service.getBtDeviceName();
        }
        return result;
    }

    /**
     * Reports STATE_DISCONNECTED while unbound.
     */
    public ConnectionState getConnectionState() {
        ConnectionState result = ConnectionState.STATE_DISCONNECTED;
        if (checkService()) {
            result = service.getConnectionState();
        }
        return result;
    }

    public String getLocateEPC() {
        String result = null;
        if (checkService()) {
            result = service.getLocateEpc();
        }
        return result;
    }

    public String getRFIDAppVersion() {
        String result = null;
        if (checkService()) {
            result = service.getFirmwareVersion();
        }
        return result;
    }

    public String getRFIDModuleHWVersion() {
        String result = null;
        if (checkService()) {
            result = service.getHardwareVersion();
        }
        return result;
    }

    public String getRFIDModuleSWVersion() {
        String result = null;
        if (checkService()) {
            result = service.getSoftwareVersion();
        }
        return result;
    }

    public float getRFIDModuleTemperature() {
        float result = 0;
        if (checkService()) {
            result = service.getTemperature();
        }
        return result;
    }

    /**
     * Null while unbound; otherwise whatever reader the service holds.
     */
    public RfidReader getReader() {
        RfidReader result = null;
        if (checkService()) {
            result = service.getReader();
        }
        return result;
    }

    /**
     * Reads the local count with no service check, so it works before binding.
     */
    public int getReaderRef() {
        return readerRefCount;
    }

    public ReaderVolume getReaderVolume() {
        ReaderVolume result = ReaderVolume.MUTE;
        if (checkService()) {
            result = service.getReaderVolume();
        }
        return result;
    }

    /**
     * Builds a new array of the four volumes, MUTE, LOW, MEDIUM, HIGH, on each call without
     * consulting the service, so callers may change it freely.
     */
    public ReaderVolume[] getReaderVolumeValues() {
        return new ReaderVolume[]{
                ReaderVolume.MUTE, ReaderVolume.LOW,
                ReaderVolume.MEDIUM, ReaderVolume.HIGH
        };
    }

    /**
     * Each lookup has two overloads, one taking RegulatoryRegion and one taking the rfid Region
     * type, and both forward to the matching service overload.
     */
    public Regulatory[] getRegulatoryArrayForRegion(RegulatoryRegion region) {
        Regulatory[] result = null;
        if (checkService()) {
            result = service.getRegulatory(region);
        }
        return result;
    }

    public Regulatory[] getRegulatoryArrayForRegion(Region region) {
        Regulatory[] result = null;
        if (checkService()) {
            result = service.getRegulatory(region);
        }
        return result;
    }

    /**
     * WithReader variants ask findRegulatory instead of getRegulatory.
     */
    public Regulatory[] getRegulatoryArrayForRegionWithReader(RegulatoryRegion region) {
        Regulatory[] result = null;
        if (checkService()) {
            result = service.findRegulatory(region);
        }
        return result;
    }

    public Regulatory[] getRegulatoryArrayForRegionWithReader(Region region) {
        Regulatory[] result = null;
        if (checkService()) {
            result = service.findRegulatory(region);
        }
        return result;
    }

    @Deprecated
    public Regulatory getRegulatoryForRegion(RegulatoryRegion region, int index) {
        Regulatory result = null;
        if (checkService()) {
            result = service.getRegulatoryAt(region, index);
        }
        return result;
    }

    @Deprecated
    public Regulatory getRegulatoryForRegion(Region region, int index) {
        Regulatory result = null;
        if (checkService()) {
            result = service.getRegulatoryAt(region, index);
        }
        return result;
    }

    /**
     * Returns every match from findAllRegulatories for the index, where the deprecated
     * getRegulatoryForRegion returns one.
     */
    public Regulatory[] getRegulatoryForRegionV2(RegulatoryRegion region, int index) {
        Regulatory[] result = null;
        if (checkService()) {
            result = service.findAllRegulatories(region, index);
        }
        return result;
    }

    public Regulatory[] getRegulatoryForRegionV2(Region region, int index) {
        Regulatory[] result = null;
        if (checkService()) {
            result = service.findAllRegulatories(region, index);
        }
        return result;
    }

    /**
     * Fixed string, available even before the service binds.
     */
    public String getSDKVersionName() {
        return "01.01.03.02.08";
    }

    public String getSN() {
        String result = null;
        if (checkService()) {
            result = service.getReaderModel();
        }
        return result;
    }

    /**
     * Defaults to RFID while unbound.
     */
    public TriggerMode getTriggerMode() {
        TriggerMode result = TriggerMode.RFID;
        if (checkService()) {
            result = service.getTriggerMode();
        }
        return result;
    }

    public boolean getTriggerSwitchStatus() throws UnsupportedFirmwareException {
        boolean result = false;
        if (checkService()) {
            result = service.isFirmwareSupported();
        }
        return result;
    }

    /**
     * Increments even when unbound and then returns true; when bound, it returns isReaderReady
     * from the service. Pair each call with decreaseReaderRef so the count can reach zero.
     */
    public boolean increaseReaderRef() {
        readerRefCount++;
        if (checkService()) {
            return service.isReaderReady();
        }
        return true;
    }

    public boolean isConnected() {
        boolean result = false;
        if (checkService()) {
            result = service.isDeviceConnected();
        }
        return result;
    }

    public boolean isConnectedBySerial() {
        boolean result = false;
        if (checkService()) {
            result = service.isSerialMode();
        }
        return result;
    }

    public boolean isConnectedByUsb() {
        boolean result = false;
        if (checkService()) {
            result = service.isUsbMode();
        }
        return result;
    }

    /**
     * True exactly when the binder has arrived; other calls reach the service only once this is
     * true.
     */
    public boolean isReady() {
        return checkService();
    }

    public boolean isSerialDevice() {
        boolean result = false;
        if (checkService()) {
            result = service.isBleAvailable();
        }
        return result;
    }

    public boolean isUsbDevice() {
        boolean result = false;
        if (checkService()) {
            result = service.isUsbAvailable();
        }
        return result;
    }

    /**
     * Needs no service. Opens the file and asks FirmwareChecker whether it holds updatable
     * firmware. A missing file prints its stack trace and yields false, and the stream is closed
     * in finally whether or not the check succeeded.
     */
    @Deprecated
    public boolean otaFileChecksum(String filePath) {
        File firmwareFile = new File(filePath);
        InputStream firmwareStream = null;
        boolean result = false;

        try {
            firmwareStream = new FileInputStream(firmwareFile);
            result = FirmwareChecker.containsUpdatableFirmware(firmwareStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != firmwareStream) {
                try {
                    firmwareStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public void playReaderBeeper() {
        if (checkService()) {
            service.applyBeepVolume();
        }
    }

    public boolean readerAvailable() {
        if (checkService()) {
            return service.isReaderAvailable();
        }
        return false;
    }

    public void releaseReader() {
        if (checkService()) {
            service.releaseReader();
        }
    }

    public void removeEventListener(EventListener listener) {
        if (checkService()) {
            service.removeListener(listener);
        }
    }

    public void setAutoReconnect(boolean autoConnect) {
        if (checkService()) {
            service.setAutoReconnect(autoConnect);
        }
    }

    public boolean setLEDBlink(boolean blinking) {
        boolean result = false;
        if (checkService()) {
            result = service.setBtTriggerEnabled(blinking);
        }
        return result;
    }

    public void setLocateTagEPC(String epc) {
        if (checkService()) {
            service.setLocateEpc(epc);
        }
    }

    /**
     * Stores the volume, then calls applyBeepVolume, the same call playReaderBeeper makes.
     */
    public void setReaderVolume(ReaderVolume vol) {
        if (checkService()) {
            service.setReaderVolume(vol);
            service.applyBeepVolume();
        }
    }

    public void setTriggerMode(TriggerMode triggerMode) {
        if (checkService()) {
            service.setTriggerMode(triggerMode);
        }
    }

    public void setTriggerSwitchStatus(boolean on) throws UnsupportedFirmwareException {
        if (checkService()) {
            service.setDeviceOption(on);
        }
    }

    /**
     * Used by getInstance; binding starts here, but service stays null until onServiceConnected.
     */
    private RfidManager(Context context) {
        initService(context);
    }

    /**
     * Binds with BIND_AUTO_CREATE on the application context, so the service is created if needed
     * and the binding isn't tied to an activity. onServiceConnected stores the binder;
     * onServiceDisconnected only logs, so service keeps the old binder.
     */
    private void initService(Context context) {
        Logger.info("RfidManager", "init rfidmanager ts bindservice");
        Context appContext = context.getApplicationContext();
        boundContext = appContext;
        appContext.bindService(new Intent(appContext, RfidService.class),
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        Logger.info("RfidManager", "onServiceConnected");
                        service = (RfidService.RfidBinder) iBinder;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        Logger.info("RfidManager", "onServiceDisconnected");
                    }
                },
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds this instance's own connection; nulling it makes a repeat call do nothing.
     */
    private void releaseBinding() {
        if (serviceConnection != null) {
            boundContext.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Used by create: the binder is stored at once so the instance is ready immediately, while
     * initService still opens another binding whose callback later stores a binder again.
     */
    private RfidManager(Context context, IBinder service) {
        initService(context);
        this.service = (RfidService.RfidBinder) service;
    }

    /**
     * Same check as the path overload, but it opens the stream through the ContentResolver, so
     * content Uris work.
     */
    @Deprecated
    public boolean otaFileChecksum(Context context, Uri firmwareFileUri) {
        InputStream firmwareStream = null;
        boolean result = false;

        try {
            firmwareStream = context.getContentResolver().openInputStream(firmwareFileUri);
            result = FirmwareChecker.containsUpdatableFirmware(firmwareStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (null != firmwareStream) {
                try {
                    firmwareStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Receives the output path from extractBTFirmware when the file is valid.
     */
    interface IOnExtractBTFirmware {
        default void onFirmwareFound(String filePath) {
        }
    }
}
