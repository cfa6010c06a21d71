/*
 * Runs RFID reader firmware updates for bound clients. It parses a firmware package with
 * FirmwareManager, checks that the package fits the connected device, and hands an UpdateRequest
 * to an UpdateProcessor that works on two background looper threads. The binder offers a USB path,
 * where the caller supplies the request, and a general path that builds its own request and
 * dispatches to E710 or Silion flashing routines. Results go to a ResultCallback and errors to an
 * RfidFirmwareUpdateListener, reposted to the handler's thread when raised elsewhere. Device
 * connect and disconnect broadcasts are forwarded to the processor as messages, and a static entry
 * extracts Bluetooth firmware to a file without binding.
 */
package com.honeywell.UpdateService;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.honeywell.rfidservice.BTFirmwareErrorCode;
import com.honeywell.rfidservice.DeviceConfig;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.honeywell.rfidservice.rfid.ReaderController;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.RfidReaderException;
import com.honeywell.rfidservice.utils.FotaUtil;
import com.norrilin.RfidReaderBase;
import com.uhf.api.cls.Reader;

import firmware.FirmwareInfo;
import firmware.FirmwareManager;
import firmware.FirmwareSection;
import firmware.SectionType;
import firmware.TreeWalker;
import firmware.VerifiedFirmwareStream;

import localbroadcast.LocalBroadcastManager;
import logging.Logger;
import reader.ReaderError;

import java.io.File;
import java.util.Map;

public class UpdateService extends Service {
    /**
     * Returned from every onBind call, so all clients share the same service methods and
     * processor.
     */
    private final UpdateBinder binder = new UpdateBinder();
    /**
     * Created on the thread that constructs the service; postResult and postError deliver
     * callbacks on this handler's thread.
     */
    private final Handler handler = new Handler();
    private final DeviceStateReceiver receiver = new DeviceStateReceiver();
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onCreate; DeviceStateReceiver checks it for null before forwarding events.
     */
    private UpdateProcessor updateManager = null;
    private HandlerThread boundThread;
    private HandlerThread workThread;

    public UpdateService() {
    }

    /**
     * Delivers a result on the handler's thread. When called from another thread it reposts
     * itself, and the reposted run then takes the direct branch. A null callback is ignored.
     */
    private void postResult(final ResultCallback callback, final int readerId,
                            final ResultCallback.ResultCode code, final String description) {
        if(callback == null)
            return;

        if(Thread.currentThread().getId() == this.handler.getLooper().getThread().getId()) {
            callback.onResult(readerId, code, description);
        } else {
            this.handler.post(() -> postResult(callback, readerId, code, description));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The bound thread's looper is passed twice and the work thread's once.
        // HandlerThread.getLooper returns null for a thread that has not started, so each start
        // comes first.
        boundThread = new HandlerThread("UpdateManagerBound");
        boundThread.start();
        workThread = new HandlerThread("UpdateManagerWork");
        workThread.start();
        updateManager = new UpdateProcessor(boundThread.getLooper(), boundThread.getLooper(), workThread.getLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("HON_RFID_DEV_CONNECTED");
        filter.addAction("HON_RFID_DEV_DISCONNECTED");
        // Only the two device actions are forwarded to the processor; registration is undone at
        // the end of onDestroy.
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each thread is interrupted, its looper is quit, and then it is joined, so neither
        // processor thread outlives the service. An interrupted join is only logged, and shutdown
        // continues.
        boundThread.interrupt();
        boundThread.quit();
        try {
            boundThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        workThread.interrupt();
        workThread.quit();
        try {
            workThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Follows the same thread rule as postResult, applied to the listener's failure callback.
     */
    private void postError(final RfidFirmwareUpdateListener listener,
            final RfidFirmwareUpdateListener.Errors error, final String descr) {
        if(listener == null)
            return;

        if(Thread.currentThread().getId() == this.handler.getLooper().getThread().getId()) {
            listener.onUpdateFailed(descr, error);
        } else {
            this.handler.post(() -> postError(listener, error, descr));
        }
    }

    private enum DeviceType {
        BLUETOOTH,
        USB,
        SERIAL;
    }

    /**
     * USB is chosen first, then serial; any other configuration counts as Bluetooth.
     */
    private DeviceType selectDeviceType() {
        if(DeviceConfig.isUsbType())
            return DeviceType.USB;
        if(DeviceConfig.isSerialType())
            return DeviceType.SERIAL;
        return DeviceType.BLUETOOTH;
    }

    /**
     * Everything needed is read out of the manager before it is closed and released, so the later
     * checks use only these copies. The method returns INVALID_FILE unless parsing succeeded with
     * a chipset, an IH25 or IH45 Bluetooth type is listed, a matching section exists and copying
     * to targetPath works.
     */
    private static BTFirmwareErrorCode saveValidFirmware(final Context ctx, final Uri uri, final String targetPath) {
        FirmwareManager manager = FirmwareManager.getInstance(ctx);
        int id = manager.open(uri);
        manager.parseFirmware(id);
        FirmwareInfo info = manager.getTree(id);
        FirmwareManager.FirmwareType[] types = manager.getFirmwareTypes(id);
        FirmwareManager.ExtractResult res = manager.getResult(id);
        manager.close(id);
        manager.release();

        if(info == null || info.getChipset() == null || FirmwareManager.ExtractResult.SUCCESS != res) {
            return BTFirmwareErrorCode.INVALID_FILE;
        }
        boolean hasFirmware = false;
        for(FirmwareManager.FirmwareType type : types) {
            switch (type) {
                case IH25_BLUETOOTH:
                case IH45_BLUETOOTH:
                    hasFirmware = true;
                    break;
            }
        }
        if(!hasFirmware)
            return BTFirmwareErrorCode.INVALID_FILE;

        // Sections are tried in this order: IH45 BLE 3_2, then plain IH45 BLE, then the IH25 FOTA
        // section. Only the first one found is saved.
        FirmwareSection section = TreeWalker.findNode(info, SectionType.FIRMWARE_IH45_BLE_3_2);
        if(section == null) {
            section =  TreeWalker.findNode(info, SectionType.FIRMWARE_IH45_BLE);
            if(section == null) {
                section =  TreeWalker.findNode(info, SectionType.FIRMWARE_SILION_IH25_FOTA);
                if(section == null)
                    return BTFirmwareErrorCode.INVALID_FILE;
            }
        }
        // 3_2 sections are copied through a VerifiedFirmwareStream over the section's range; the
        // others are copied straight from their offset and length in the file.
        if(section.getType() == SectionType.FIRMWARE_IH45_BLE_3_2) {
            VerifiedFirmwareStream firmwareStream = new VerifiedFirmwareStream(ctx, uri,
                    section.getOffset(), section.getLength());
            if(!FotaUtil.saveFirmwareToNewFile(firmwareStream, targetPath)) {
                return BTFirmwareErrorCode.INVALID_FILE;
            }
        } else {
            if(!FotaUtil.saveFirmwareToNewFile(ctx, uri, targetPath,
                    section.getOffset(), section.getLength())) {
                return BTFirmwareErrorCode.INVALID_FILE;
            }
        }

        return BTFirmwareErrorCode.VALID_FILE;
    }


    /**
     * Every call returns the same temp_ota.bin path under the app's external files directory, and
     * all update paths share it.
     */
    private String tempFirmwarePath(final Uri uri) {
        return getExternalFilesDir("").getPath()  + "/temp_ota.bin";
    }

    /**
     * Checks that the device is USB and parses the package. For the first IH45_USB type it copies
     * the USB section to the temp file and starts the processor with the caller's request on that
     * file. Failures are reported through postResult with reader id 1, which every result from
     * this service uses.
     */
    private void startUsbUpdate(final Uri uri, final UpdateRequest request, final ResultCallback callback) {
        if(DeviceType.USB != selectDeviceType()) {
            postResult(callback, 1, ResultCallback.ResultCode.DEVICE_TYPE_NOT_MATCH, "Device["
                        + selectDeviceType() +"] and firmware type["
                        + DeviceType.USB + "] not match");
            return;
        }

        FirmwareManager manager = FirmwareManager.getInstance(getApplicationContext());
        int id = manager.open(uri);
        manager.parseFirmware(id);
        FirmwareInfo info = manager.getTree(id);
        FirmwareManager.FirmwareType[] types = manager.getFirmwareTypes(id);
        FirmwareManager.ExtractResult res = manager.getResult(id);
        manager.close(id);
        manager.release();

        // When parsing yields no chipset, the extract result picks the code: empty or invalid
        // firmware gives INVALID_FILE, and anything else gives IO_ERR.
        if(info == null || info.getChipset() == null) {
            if(callback != null) {
                switch (res) {
                    case EMPTY_FIRMWARE:
                    case INVALID_FIRMWARE:
                        postResult(callback, 1, ResultCallback.ResultCode.INVALID_FILE,
                                "Invalid Firmware");
                        break;
                    default:
                        postResult(callback, 1, ResultCallback.ResultCode.IO_ERR,
                                "Internal Error");
                        break;
                }
            }
            return;
        }

        // Only the first IH45_USB entry is acted on, because that case returns on every path;
        // other types are passed over, and a list without IH45_USB ends in "NOT USB Firmware".
        for(FirmwareManager.FirmwareType type : types) {
            switch (type) {

                case IH45_USB:
                    String tempFile = tempFirmwarePath(uri);
                    FirmwareSection section = TreeWalker.findNode(info, SectionType.FIRMWARE_IH45_USB);
                    if(section == null) {
                        postResult(callback, 1, ResultCallback.ResultCode.INVALID_FILE,
                                "Empty Content in USB Firmware");
                        return;
                    }
                    if(!FotaUtil.saveFirmwareToNewFile(getApplicationContext(), uri, tempFile, section.getOffset(),
                            section.getLength())) {
                        postResult(callback, 1, ResultCallback.ResultCode.IO_ERR,
                                "Prepare Firmware Failure");
                        return;
                    }
                    // beginBusy claims the processor. If the adapter cannot be set, endBusy gives
                    // the claim back so that later updates are not refused as Busy.
                    if(!updateManager.beginBusy()) {
                        postResult(callback, 1, ResultCallback.ResultCode.BUSY, "Busy");
                        return;
                    }
                    if(!updateManager.setAdapter(request)) {
                        updateManager.endBusy();
                        postResult(callback, 1, ResultCallback.ResultCode.BUSY, "Busy");
                        return;
                    }
                    // The adapter and listener are set before startUpdate, which works on the
                    // extracted temp file rather than the original package.
                    updateManager.setListener(callback);
                    updateManager.startUpdate(Uri.fromFile(new File(tempFile)));
                    return;
            }
        }

        postResult(callback, 1, ResultCallback.ResultCode.INVALID_FILE,
                "NOT USB Firmware");
    }

    /**
     * Looks up a current version by key, so checkBaseVersions works without calling a reader
     * directly.
     */
    private interface VersionSource {
        String getVersion(final String key) throws RfidReaderException;
    }

    /**
     * Caches each version after its first reader query, so checks over many sections ask the
     * reader only once per key. Only the software and baseband keys are known; baseband comes from
     * the hardware version, and any other key throws.
     */
    private static class VersionReader implements VersionSource {

        VersionReader(final RfidReader reader) throws RfidReaderException {
            this.reader = reader;
        }
        @Override
        public String getVersion(final String key) throws RfidReaderException {
            if("software".equals(key)) {
                if(softwareVersion == null)
                    softwareVersion = this.reader.getSoftwareVersion();
                return softwareVersion;
            }

            if("baseband".equals(key)) {
                if(basebandVersion == null)
                    basebandVersion = this.reader.getHardwareVersion();
                return basebandVersion;
            }

            throw new RfidReaderException("Invalid version key: " + key);
        }

        final RfidReader reader;
        String softwareVersion = null;
        String basebandVersion = null;
    }

    /**
     * Returns an empty string when the section's minimum versions are met, and otherwise the first
     * failure message. base-version is compared with the version for the given key, and each
     * base-version-NAME property with the version for NAME. A negative comparison rejects, and a
     * lookup that throws returns the exception's message.
     */
    private String checkBaseVersions(final FirmwareSection section, final VersionSource versionReader, final String key) {
        final String baseVersionKey = "base-version";
        final String baseVersionKeyPrefix = "base-version-";
        final String baseVersion = section.getProperty(baseVersionKey, null);
        if(baseVersion != null) {
            try {
                final String currentVersion = versionReader.getVersion(key);
                if(FirmwareManager.compareVersions(currentVersion, baseVersion,
                        false, false) < 0) {
                    return "Expected current " + key + " version is " + baseVersion + " or later";
                }
            } catch (final RfidReaderException ex) {
                Logger.logException(ex);
                return ex.getMessage();
            } catch (final RuntimeException ex) {
                Logger.logException(ex);
                return ex.getMessage();
            }
        }

        for (Map.Entry<String, String> entry : section.getPropertiesWithPrefix(baseVersionKeyPrefix).entrySet()) {
            // Strips the prefix, so base-version-baseband gives the subKey baseband; an unknown
            // name makes VersionReader throw, which is reported as a failure.
            final String subKey = entry.getKey().substring(baseVersionKeyPrefix.length());
            try {
                final String currentVersion = versionReader.getVersion(subKey);
                if (FirmwareManager.compareVersions(currentVersion, entry.getValue(),
                        false, false) < 0) {
                    return "Expected current " + subKey + " version is " + entry.getValue() + " or later";
                }
            } catch (RfidReaderException ex) {
                Logger.logException(ex);
                return ex.getMessage();
            } catch (RuntimeException ex) {
                Logger.logException(ex);
                return ex.getMessage();
            }
        }
        return "";
    }

    /**
     * Flashes E710 firmware from the first top-level FIRMWARE section. It counts the baseband and
     * software children as steps and checks every child's minimum versions before writing
     * anything. It then flashes each child in order through ReaderController and returns the
     * result of the last flashing call made.
     */
    private boolean updateE710Firmware(final Context ctx, final Uri uri, final String tempPath,
                                       final RfidReader reader, final FirmwareInfo mainInfo,
                                       final RfidFirmwareUpdateListener listener) {
        FirmwareSection section = null;
        for(FirmwareSection iterator : mainInfo.getSections()) {
            if(SectionType.FIRMWARE == iterator.getType()) {
                section = iterator;
                break;
            }
        }

        if(section == null)
            return false;

        // Each child of the four E710 types is one step; totalStep scales the progress and decides
        // when completion is reported.
        int stepCount = 0;
        for(FirmwareSection iterator : section.getChildren()) {
            switch (iterator.getType()) {
                case FIRMWARE_E710_BASEBAND:
                case FIRMWARE_E710_SOFTWARE:
                case FIRMWARE_E710_BASEBAND_3_2:
                case FIRMWARE_E710_SOFTWARE_3_2:
                    ++stepCount;
                    break;
                    default:
                        break;
            }
        }

        final int totalStep = stepCount;
        // Held in an array so the anonymous listener can change it. It counts finished steps, and
        // -1 marks a failure that stops the loop.
        final int[] currentStep = new int[1];
        currentStep[0] = 0;

        RfidFirmwareUpdateListener stepListener = new RfidFirmwareUpdateListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Maps a step's progress to overall progress. For example, with 2 steps, step
                // index 1 and progress 50, span is 50 and the result is 50 + 0.5 * 50 = 75.
                float span = 100.0f / totalStep;
                int overallProgress = (int)(span * currentStep[0] + span / 100 * progress);
                if(listener != null)
                    listener.onProgressChanged(overallProgress);
            }

            @Override
            public void onUpdateFailed(String s, Errors errors) {
                // Setting -1 stops the flashing loop after the current child and keeps the final
                // completion check from passing.
                currentStep[0] = -1;
                if(listener != null)
                    listener.onUpdateFailed(s, errors);
            }

            @Override
            public void onUpdateFinished() {
                // Only counts the step; the outer listener hears onUpdateFinished once, at the end
                // of the method, after every step has finished.
                ++currentStep[0];
            }
        };

        VersionReader versionReader = null;
        try {
            versionReader = new VersionReader(reader);
        } catch (RfidReaderException ex) {
            Logger.logException(ex);
            if(listener != null)
                listener.onUpdateFailed(ex.getMessage(), RfidFirmwareUpdateListener.Errors.CANNOT_GET_VERSION);
            return false;
        }

        // All checks run before any child is flashed, so a failed check returns false with nothing
        // written. Baseband children are checked against the baseband key and software children
        // against the software key.
        for(FirmwareSection iterator : section.getChildren()) {
            switch (iterator.getType()) {
                case FIRMWARE_E710_BASEBAND:
                case FIRMWARE_E710_BASEBAND_3_2:
                    try {
                        String err = checkBaseVersions(iterator, versionReader,
                                "baseband");
                        if(!err.isEmpty()) {
                            if(listener != null)
                                listener.onUpdateFailed(err, RfidFirmwareUpdateListener.Errors.VERSION_NOT_SATISFIED);
                            return false;
                        }
                    } catch (RuntimeException exception) {
                        Logger.logException(exception);
                        if(listener != null)
                            listener.onUpdateFailed(exception.getMessage(),
                                RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR);
                        return false;
                    }
                    break;

                case FIRMWARE_E710_SOFTWARE:
                case FIRMWARE_E710_SOFTWARE_3_2:
                    try {
                        String err = checkBaseVersions(iterator, versionReader,
                                "software");
                        if(!err.isEmpty()) {
                            if(listener != null)
                                listener.onUpdateFailed(err, RfidFirmwareUpdateListener.Errors.VERSION_NOT_SATISFIED);
                            return false;
                        }
                    } catch (RuntimeException exception) {
                        Logger.logException(exception);
                        if(listener != null)
                            listener.onUpdateFailed(exception.getMessage(),
                                RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR);
                        return false;
                    }
                    break;
            }
        }

        ReaderController controller = new ReaderController(reader);
        boolean ret = false;
        long delayTime = 0;
        for(FirmwareSection iterator : section.getChildren()) {
            // After a step has finished, this step and all later ones pass a 400 delay to the
            // controller; the first step passes 0.
            if(currentStep[0] != 0) // Steps after a finished one start with a delay.
                delayTime = 400;
            // Plain baseband uses updateFirmware and plain software uses updateBootloader, each on
            // a section copied by offset and length. The 3_2 types are copied through a
            // VerifiedFirmwareStream and then split the same way. A failed copy is reported
            // through stepListener, which sets the failure marker, and children of other types are
            // skipped.
            switch (iterator.getType()) {
                case FIRMWARE_E710_BASEBAND:
                    if(!FotaUtil.saveFirmwareToNewFile(ctx, uri, tempPath, iterator.getOffset(),
                            iterator.getLength())) {
                        ret = false;
                        stepListener.onUpdateFailed("Prepare Firmware Failure",
                                RfidFirmwareUpdateListener.Errors.INVALID_FIRMWARE_FILE);
                        break;
                    }
                    ret = controller.updateFirmware(tempPath, stepListener,
                            true, delayTime);
                    break;
                case FIRMWARE_E710_SOFTWARE:
                    if(!FotaUtil.saveFirmwareToNewFile(ctx, uri, tempPath, iterator.getOffset(),
                            iterator.getLength())) {
                        ret = false;
                        stepListener.onUpdateFailed("Prepare Firmware Failure",
                                RfidFirmwareUpdateListener.Errors.INVALID_FIRMWARE_FILE);
                        break;
                    }
                    ret = controller.updateBootloader(tempPath, stepListener,
                            true, delayTime);
                    break;

                case FIRMWARE_E710_BASEBAND_3_2:
                case FIRMWARE_E710_SOFTWARE_3_2:
                    VerifiedFirmwareStream firmwareStream = new VerifiedFirmwareStream(ctx, uri,
                            iterator.getOffset(), iterator.getLength());
                    if(!FotaUtil.saveFirmwareToNewFile(firmwareStream, tempPath)) {
                        ret = false;
                        stepListener.onUpdateFailed("Prepare Firmware Failure",
                                RfidFirmwareUpdateListener.Errors.INVALID_FIRMWARE_FILE);
                        break;
                    }
                    if(SectionType.FIRMWARE_E710_SOFTWARE_3_2 == iterator.getType()) {
                        ret = controller.updateBootloader(tempPath, stepListener,
                                true, delayTime);
                    } else {
                        ret = controller.updateFirmware(tempPath, stepListener,
                                true, delayTime);
                    }
                    break;
            }

            // Only a failure reported to stepListener stops the loop; the value of ret alone does
            // not.
            if(currentStep[0] < 0)
                break;
        }

        // Completion reaches the caller only when every counted step reported finished, for
        // example 2 of 2.
        if(currentStep[0] == totalStep && listener != null)
            listener.onUpdateFinished();
        return ret;
    }

    /**
     * Chooses the Silion section for the transport: FIRMWARE_SILION_IH25_FOTA when not serial, and
     * FIRMWARE_SILION_SERIAL when serial. The first matching section ends the loop through
     * handled. Returns false when no section matches, the copy fails or starting the update
     * throws.
     */
    private boolean updateSilionFirmware(final Context ctx, final Uri uri, final String tempPath,
                               final Object reader, final FirmwareInfo mainInfo,
                               final RfidFirmwareUpdateListener listener) {
        boolean ret = false;
        boolean handled = false;
        for(FirmwareSection section : mainInfo.getSections()) {
            switch (section.getType()) {
                case FIRMWARE_SILION_IH25_FOTA:
                    // handled is set before the copy, so a failed copy also ends the section
                    // search, with ret still false.
                    handled = !DeviceConfig.isSerialType();
                    if(!DeviceConfig.isSerialType()){
                        if(!FotaUtil.saveFirmwareToNewFile(ctx, uri, tempPath, section.getOffset(),
                                section.getLength())) {
                            if(listener != null)
                                listener.onUpdateFailed("Prepare Firmware Failure",
                                        RfidFirmwareUpdateListener.Errors.INVALID_FIRMWARE_FILE);
                            break;
                        }
                        try {
                            ((RfidReaderBase) reader).startFirmwareUpdate(tempPath, listener);
                            ret = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case FIRMWARE_SILION_SERIAL:
                    handled = DeviceConfig.isSerialType();
                    if (DeviceConfig.isSerialType()) {
                        if(!FotaUtil.saveFirmwareToNewFile(ctx, uri, tempPath, section.getOffset(),
                                section.getLength())) {
                            if(listener != null)
                                listener.onUpdateFailed("Prepare Firmware Failure",
                                        RfidFirmwareUpdateListener.Errors.INVALID_FIRMWARE_FILE);
                            break;
                        }

                        Logger.info("UpdateService","update serialAddress="+DeviceConfig.getSerialPort()+" path="+tempPath);
                        // A fixed progress of 50 is reported before the serial update call, and
                        // none is reported between it and the outcome.
                        if(listener != null)
                            listener.onProgressChanged(50);
                        Reader.p_2 error = Reader.updateFirmware(DeviceConfig.getSerialPort(), tempPath);
                        Logger.info("UpdateService","update err="+error);
                        // MT_OK_ERR means success. Any other code is turned into a description
                        // through ReaderError and sent as UPGRADE_FAILURE. In both cases ret
                        // becomes true, because the outcome has already gone to the listener.
                        if (error == Reader.p_2.MT_OK_ERR) {
                            if(listener != null)
                                listener.onUpdateFinished();
                        }
                        else if(listener != null) {
                            String description = ReaderError.errorOf(error).description();
                            listener.onUpdateFailed(description,
                                    RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE);
                        }
                        ret = true;
                    }
                    break;
            }
            if(handled)
                break;
        }
        return ret;
    }

    /**
     * Checks the reader, parses the package and lets the optional controller rule on each firmware
     * type. It then requires an RFID type and queues a synchronous UpdateRequest that flashes by
     * chipset when the processor applies it. Failures before queuing go to both the listener and
     * the callback.
     */
    private void startUpdate(final Context ctx, final Uri uri, final RfidReader reader,
                             final Object readerInstance, final ResultCallback cb,
                             final RfidFirmwareUpdateListener listener,
                             final FirmwareController controller) {
        if(reader == null || !reader.available()) {
            postError(listener,
                    RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE,
                    "Reader not available");
            postResult(cb, 1, ResultCallback.ResultCode.IO_ERR, "Reader not available");
            return;
        }

        FirmwareManager manager = FirmwareManager.getInstance(ctx);
        int id = manager.open(uri);
        manager.parseFirmware(id);
        FirmwareInfo info = manager.getTree(id);
        FirmwareManager.FirmwareType[] types = manager.getFirmwareTypes(id);
        FirmwareManager.ExtractResult res = manager.getResult(id);
        manager.close(id);
        manager.release();

        if(info == null || info.getChipset() == null) {
            // The switch runs only if a listener or callback is present; postError and postResult
            // also ignore a null target.
            if(listener != null || cb != null) {
                switch (res) {
                    case EMPTY_FIRMWARE:
                    case INVALID_FIRMWARE:
                        postError(listener,
                                RfidFirmwareUpdateListener.Errors.INVALID_FIRMWARE_FILE,
                                "Invalid Firmware");
                        postResult(cb, 1, ResultCallback.ResultCode.INVALID_FILE,
                                "Invalid Firmware");
                        break;
                    default:
                        postError(listener,
                                RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR,
                                "Internal Error");
                        postResult(cb, 1, ResultCallback.ResultCode.IO_ERR,
                                "Internal Error");
                        break;
                }
            }
            return;
        }

        boolean rfidUpdate = false;
        RfidFirmwareUpdateListener.Errors error = null;
        String description = null;
        ResultCallback.ResultCode cbCode = null;
        // rfidUpdate becomes true if any type is HON_RFID or SILION_RFID. Each type is also passed
        // to the controller: TERMINATE returns at once, while SKIP or an unknown action records a
        // failure and keeps looping, so later types still reach the controller.
        for(final FirmwareManager.FirmwareType type : types) {
            switch (type) {
                case HON_RFID:
                case SILION_RFID:
                    rfidUpdate = true;
                    break;
            }
            if(controller != null) {
                switch (controller.decideAction(type)) {
                    case ACTION_CONTINUE:
                        continue;
                    case ACTION_TERMINATE:
                        postError(listener, RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE, "Upgrade failure");
                        postResult(cb, 1, ResultCallback.ResultCode.IO_ERR, "Upgrade failure");
                        return;
                    case ACTION_SKIP:
                        error = RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE;
                        description = "Upgrade failure";
                        cbCode = ResultCallback.ResultCode.IO_ERR;
                        Logger.warn("UpdateService","Skip firmware update by controller.");
                        break;
                    default:
                        error = RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE;
                        description = "Upgrade failure";
                        cbCode = ResultCallback.ResultCode.IO_ERR;
                        Logger.warn("UpdateService", "Un-handle action from controller.");
                        break;
                }
            }
        }

        // A package without an RFID type replaces any recorded controller failure with
        // NOT_RFID_FIRMWARE and INVALID_FILE.
        if(!rfidUpdate) {
            error = RfidFirmwareUpdateListener.Errors.NOT_RFID_FIRMWARE;
            description = "NOT RFID Firmware";
            cbCode = ResultCallback.ResultCode.INVALID_FILE;
        }
        if(error != null) {
            postError(listener, error, description);
            postResult(cb, 1, cbCode, description);
            return;
        }

        final String path = tempFirmwarePath(uri);
        // A synchronous request that is always ready and complete and reports SUCCESS before and
        // after. Only applyFirmware does work, returning SUCCESS when flashing returned true and
        // IO_ERR otherwise.
        UpdateRequest request = new UpdateRequest() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public boolean isAsync() {
                return false;
            }

            @Override
            public ResultCallback.ResultCode getPreResult() {
                return ResultCallback.ResultCode.SUCCESS;
            }

            @Override
            public ResultCallback.ResultCode getPostResult() {
                return ResultCallback.ResultCode.SUCCESS;
            }

            @Override
            public ResultCallback.ResultCode applyFirmware(Uri uri) {
                boolean res = false;
                // E710 packages need a reader whose isHonReader is true, and Silion packages one
                // whose isHonReader is false. A mismatch is reported to the listener, and the
                // method returns IO_ERR.
                switch (info.getChipset()) {
                    case E710:
                        if(!reader.isHonReader()) {
                            postError(listener,
                                    RfidFirmwareUpdateListener.Errors.FIRMWARE_READER_NOT_MATCH,
                                    "Firmware not matches the reader");
                        } else {
                            // path is the shared temp file; each section is copied there before it
                            // is flashed.
                            res = updateE710Firmware(ctx, uri, path, reader, info,
                                    listener);
                        }
                        break;
                    case Silion:
                        if(reader.isHonReader()) {
                            postError(listener,
                                    RfidFirmwareUpdateListener.Errors.FIRMWARE_READER_NOT_MATCH,
                                    "Firmware not matches the reader");
                        } else {
                            res = updateSilionFirmware(ctx, uri, path, readerInstance, info, listener);
                        }
                        break;
                }
                if(res) {
                    return ResultCallback.ResultCode.SUCCESS;
                } else {
                    return ResultCallback.ResultCode.IO_ERR;
                }
            }

            @Override
            public boolean isComplete() {
                return true;
            }
        };

        // Uses the same claim-and-release order as the USB path, and also sends the Busy failure
        // to the listener.
        if(!updateManager.beginBusy()) {
            postError(listener,
                    RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE, "Busy");
            postResult(cb, 1, ResultCallback.ResultCode.BUSY, "Busy");
            return;
        }
        if(!updateManager.setAdapter(request)) {
            updateManager.endBusy();
            postError(listener,
                    RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE, "Busy");
            postResult(cb, 1, ResultCallback.ResultCode.BUSY, "Busy");
            return;
        }
        updateManager.setListener(cb);
        // applyFirmware flashes from the uri it receives, using the section layout already parsed
        // into info above.
        updateManager.startUpdate(uri);
    }

    /**
     * Turns device broadcasts into processor messages: 1 on connect and 2 on disconnect. Events
     * are dropped while updateManager is null.
     */
    private class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(updateManager != null) {
                String action = intent.getAction();

                if ("HON_RFID_DEV_CONNECTED".equals(action)) {
                    updateManager.postMessage(1);
                } else if ("HON_RFID_DEV_DISCONNECTED".equals(action)) {
                    updateManager.postMessage(2);
                }
            }
        }
    }

    /**
     * Static entry that extracts a Bluetooth firmware section to targetPath without binding; it
     * returns VALID_FILE or INVALID_FILE.
     */
    public static BTFirmwareErrorCode prepareFirmware(final Context ctx,
            final Uri uri, final String targetPath) {
        return saveValidFirmware(ctx, uri, targetPath);
    }

    /**
     * Returned by onBind. Each method runs the service method on the calling thread, so parsing
     * and file copying happen there before work moves to the processor.
     */
    public class UpdateBinder extends Binder {
        public void startUsbUpdate(final Uri uri, final UpdateRequest request, final ResultCallback callback) {
            UpdateService.this.startUsbUpdate(uri, request,callback);
        }

        public void startUpdate(final Context ctx, final Uri uri, final RfidReader reader,
                                final Object readerInstance, final ResultCallback cb,
                                final RfidFirmwareUpdateListener listener,
                                final FirmwareController controller) {
            UpdateService.this.startUpdate(ctx, uri, reader, readerInstance, cb, listener,
                    controller);
        }
    }
}
