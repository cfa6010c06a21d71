/*
 * Adapts a native RFID reader object (RfidReaderBase) to the BaseReader API. Configuration getters
 * and setters go through readParameter and writeParameter, which turn a released reader or a
 * ReaderException into RfidReaderException. Inventory builds a read plan with makeReadPlan and
 * installs it with applyReadPlan. readWithOption then starts a continuous read whose batches reach
 * the TagBatchListener registered in setOnTagReadListener, while readTags blocks for one round;
 * both paths pass records through convertTags, which narrows results to locateEpc while locating.
 * Tag access operations (lock, memory read/write, kill) select antenna 1, set the access password,
 * filter on the target EPC, try twice and then reset the password. Region and hop-table changes
 * also push a frequency bitmap over the raw transport.
 */
package com.honeywell.rfidservice.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.miderix.api.cls.TagReader;
import com.drarilor.inf.ReaderChannel;
import com.honeywell.rfidservice.DeviceConfig;
import com.honeywell.rfidservice.rfid.Gen2.LockBank;
import com.honeywell.rfidservice.rfid.Gen2.LockType;
import com.honeywell.rfidservice.rfid.Gen2.Session;
import com.norrilin.CommandParams;
import com.norrilin.TagBatchListener;
import com.norrilin.HexUtil;
import com.norrilin.IntTriple;
import com.norrilin.Protocol;
import com.norrilin.ReaderException;
import com.norrilin.ReaderPaths;
import com.norrilin.RegionCode;
import com.norrilin.RfidReaderBase;
import com.norrilin.TagReadRecord;
import com.norrilin.Gen2.DynamicQ;
import com.norrilin.Gen2.Gen2LockAction;
import com.norrilin.Gen2.Gen2Password;
import com.norrilin.Gen2.Gen2TagFilter;
import com.norrilin.Gen2.MemBankE;
import com.norrilin.Gen2.Q;
import com.norrilin.Gen2.ReadData;
import com.norrilin.Gen2.SessionE;
import com.norrilin.Gen2.StaticQ;
import com.norrilin.Gen2.TargetE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import scanner.UsbReader;

/**
 * Owns a worker HandlerThread from construction until release(); after release() the reader
 * reference is null and every call either throws or logs "Reader unavailable".
 */
public class RfidReaderImpl extends BaseReader {
    private static final String TAG = "RfidReader";
    /**
     * Native reader that every operation goes through; release() sets it to null, so each method
     * checks it before use.
     */
    private RfidReaderBase reader;
    private final WeakReference<Context> contextRef3;
    /**
     * Posts work to workerThread's looper; only resetTransceiver uses it, so a handshake never
     * runs on the caller's thread.
     */
    private Handler handler;
    private HandlerThread workerThread;
    /**
     * Never null, because setLocateEPC maps null to an empty string; a non-empty value means
     * locate mode and is compared with each tag's EPC hex string in convertTags.
     */
    private String locateEpc = "";
    /**
     * True while locateEpc is non-empty; convertTags, readWithOption and stopRead use it to choose
     * between locate and inventory callbacks.
     */
    private boolean locating;
    /**
     * Counts consecutive blocking reads that returned no tags; readTags resets it on any tag and
     * triggers a transceiver reset when it reaches 5.
     */
    private int emptyRoundCount = 0;
    /**
     * Time of the last bitmap actually sent by writeFreqsToFlash, used to drop calls that come
     * within 50 ms of it.
     */
    private long lastFreqFlashTime;
    private OnTagReadListener onTagReadListener;
    private ReadTagListener readTagListener;
    /**
     * 0 before any read, the start time of the latest readWithOption, and -1 once a batch with
     * tags has been delivered; stopRead resets the transceiver only while it still holds a start
     * time.
     */
    private long lastReadTime = 0;
    private static int[] crcTable ={
                    0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
                    0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef
    };

    /**
     * Starts the worker thread immediately, so each instance needs a matching release() to stop
     * that thread.
     */
    public RfidReaderImpl(RfidReaderBase rfidReader, Context context) {
        super(context);

        this.reader = rfidReader;
        this.workerThread = new HandlerThread("RfidReader");
        workerThread.start();
        this.handler = new Handler(workerThread.getLooper());
        // Held weakly so this reader does not keep the context alive.
        contextRef3 = new WeakReference(context);
    }

    @Override
    public Region[] getAllRegions() {
        return new Region[]{Region.China, Region.NA, Region.Europe, Region.Algeria, Region.ANZ, Region.Bangladesh, Region.Brazil, Region.BruneiDarussalam, Region.Chile, Region.HongKong, Region.India,
                Region.Indonesia, Region.Israel, Region.Korea, Region.Malaysia, Region.Peru, Region.Russian, Region.Singapore, Region.SouthAfrica, Region.Taiwan, Region.Thailand, Region.VenezuelaRB,
                Region.Vietnam, Region.Morocco, Region.Japan,
        };
    }

    @Override
    public Region getRegion() throws RfidReaderException {
        // Reads the native region code and maps it back to a Region.
        RegionCode code = (RegionCode)readParameter(ReaderPaths.regionId);
        // DeviceConfig.flags holds the index of the Region last stored by setRegion, or -1. If
        // that Region maps to the same native code it is returned, so the chosen Region comes back
        // even when fromSilionRegion would pick another Region sharing that code.
        if (DeviceConfig.flags != -1 && DeviceConfig.flags < Region.values().length) {
            Region r = Region.values()[DeviceConfig.flags];
            if (r.getSilionRegion() == code) {
                return r;
            }
        }
        return Region.fromSilionRegion(code);
    }

    @Override
    public AntennaPower[] getAntennaPower() throws RfidReaderException {
        // A null or empty native array gives an empty AntennaPower array; each IntTriple is read
        // as antenna id, read power and write power.
        return toAntennaPowers((IntTriple[])readParameter(ReaderPaths.permaAntennaPower));
    }

    @Override
    public String getLocateEPC() {
        return this.locateEpc;
    }

    @Override
    public int getProfile() throws RfidReaderException {
        return (Integer)this.readParameter(ReaderPaths.permaWorkProfile);
    }

    @Override
    public boolean setQ(final int qValue) {
        try {
            Logger.debug(TAG,"setQ qValue="+qValue);
            // -1 selects a dynamic Q that the reader adjusts; any other value is passed as a fixed
            // StaticQ.
            final Q q = qValue != -1 ? new StaticQ(qValue) : new DynamicQ();
            this.writeParameter(ReaderPaths.gen2Q,q);
            return true;
        } catch (RfidReaderException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean setTarget(final int target) {
        try {
            Logger.debug(TAG,"setTarget target="+target);
            TargetE targetE = null;
            // Maps 0 to A, 1 to B, 2 to AB and 3 to BA inventory targets.
            switch (target) {
                case 0:
                    targetE = TargetE.A;
                    break;
                case 1:
                    targetE = TargetE.B;
                    break;
                case 2:
                    targetE = TargetE.AB;
                    break;
                case 3:
                    targetE = TargetE.BA;
                    break;
            }
            this.writeParameter(ReaderPaths.gen2Target,targetE);
            return true;
        } catch (RfidReaderException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setProfile(int profileId) throws RfidReaderException {
        Logger.debug(TAG,"setProfile profileId="+profileId);
        this.writeParameter(ReaderPaths.permaWorkProfile, profileId);
    }

    @Override
    public Session getSession() throws RfidReaderException {
        return Session.fromSilion((SessionE)this.readParameter(ReaderPaths.gen2Session));
    }

    @Override
    public void setSession(Session session) throws RfidReaderException {
        Logger.debug(TAG,"setSession Session="+session);
        this.writeParameter(ReaderPaths.gen2Session, Session.toSilion(session));
    }

    @Override
    public float getTemperature() throws RfidReaderException {
        // The reader reports a whole number, so the returned float never has a fractional part.
        int temperature = (Integer)this.readParameter(ReaderPaths.radioTemperature);
        return (float)temperature;
    }

    @Override
    public String getSoftwareVersion() throws RfidReaderException {
        return (String)this.readParameter(ReaderPaths.softwareVersion);
    }

    @Override
    public String getHardwareVersion() throws RfidReaderException {
        return (String)this.readParameter(ReaderPaths.hardwareVersion);
    }



    @Override
    public void lockTag(String epc, LockBank bank, LockType type, String password) throws RfidReaderException {
        Logger.info(TAG, "lockTag()    epc=" + epc + "    bank=" + bank + "    type=" + type + "    password=********");
        // Writes 1 to the tag-operation antenna path, so the lock is done on antenna 1.
        this.setOperationMode(1);
        // The password stays written on the reader only for this operation; every exit path below
        // writes it back through setAccessPassword(null).
        this.setAccessPassword(password);
        Gen2LockAction action = null;
        // Restricts the lock to the tag whose EPC matches the given hex string; a malformed string
        // throws here, after the password has already been written.
        Gen2TagFilter tagFilter = this.createEpcFilter(epc);
        if(bank == LockBank.ACCESS_PASSWORD) {
            if(type == LockType.UNLOCK) {
                action = new Gen2LockAction(Gen2LockAction.ACCESS_UNLOCK);
            } else if(type == LockType.TEMPORARY_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.ACCESS_LOCK);
            } else if(type == LockType.PERMANENT_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.ACCESS_PERMALOCK);
            }
        } else if(bank == LockBank.KILL_PASSWORD) {
            if(type == LockType.UNLOCK) {
                action = new Gen2LockAction(Gen2LockAction.KILL_UNLOCK);
            } else if(type == LockType.TEMPORARY_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.KILL_LOCK);
            } else if(type == LockType.PERMANENT_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.KILL_PERMALOCK);
            }
        } else if(bank == LockBank.EPC) {
            if(type == LockType.UNLOCK) {
                action = new Gen2LockAction(Gen2LockAction.EPC_UNLOCK);
            } else if(type == LockType.TEMPORARY_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.EPC_LOCK);
            } else if(type == LockType.PERMANENT_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.EPC_PERMALOCK);
            }
        } else if(bank == LockBank.TID) {
            if(type == LockType.UNLOCK) {
                action = new Gen2LockAction(Gen2LockAction.TID_UNLOCK);
            } else if(type == LockType.TEMPORARY_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.TID_LOCK);
            } else if(type == LockType.PERMANENT_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.TID_PERMALOCK);
            }
        } else if(bank == LockBank.USER) {
            if(type == LockType.UNLOCK) {
                action = new Gen2LockAction(Gen2LockAction.USER_UNLOCK);
            } else if(type == LockType.TEMPORARY_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.USER_LOCK);
            } else if(type == LockType.PERMANENT_LOCK) {
                action = new Gen2LockAction(Gen2LockAction.USER_PERMALOCK);
            }
        } else {
            // The password is cleared before throwing so an unsupported bank does not leave it set
            // on the reader.
            this.setAccessPassword(null);
            throw new RfidReaderException("Wrong Bank");
        }

        // Allows two attempts in total: the first failure drops retries to 1 and loops, the second
        // drops it to 0 and throws with the reader's message.
        int retries = 2;

        while(true) {
            if(this.reader != null) {
                try {
                    this.reader.performTagOperation(tagFilter, action);
                } catch (ReaderException e) {
                    if(--retries < 1) {
                        this.setAccessPassword(null);
                        throw new RfidReaderException(e.GetMessage());
                    }
                    continue;
                }

                this.setAccessPassword(null);
                return;
            }

            throw new RfidReaderException("Reader unavailable");
        }
    }

    @Override
    public boolean read(TagAdditionData dataType) {
        // Turns on every metadata field plus tag memory data, so the bank chosen by dataType comes
        // back with each tag.
        TagReadOption option = new TagReadOption();
        option.setReadCount(true);
        option.setRssi(true);
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setTimestamp(true);
        option.setProtocol(true);
        option.setData(true);
        return this.read(dataType, option);
    }

    @Override
    public boolean read(TagAdditionData dataType, TagReadOption opt) {
        CommandParams plan = this.makeReadPlan(dataType);
        return this.readWithOption(plan, opt);
    }

    @Override
    public boolean readWithMaskEPC(String maskEPC, int bankdatalength, TagAdditionData dataType) {
        TagReadOption option = new TagReadOption();
        option.setReadCount(true);
        option.setRssi(true);
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setTimestamp(true);
        option.setProtocol(true);
        option.setData(true);
        Gen2TagFilter maskFilter = null;

        // If the mask cannot be parsed, no read is started.
        try {
            maskFilter = this.createMaskFilter(maskEPC, bankdatalength);
        } catch (RfidReaderException e) {
            e.printStackTrace();
            return false;
        }

        CommandParams plan = this.makeReadPlan(dataType);
        // makeReadPlan returns null for NONE; a plain antenna-1 plan is created so the mask filter
        // still has a plan to attach to.
        if (plan == null) {
            plan = new CommandParams(new int[]{1});
        }
        // The mask filter is set on the plan, so only tags matching it are reported by the
        // continuous read.
        plan.setConfig(maskFilter);
        return this.readWithOption(plan, option);
    }

    @Override
    public boolean read() {
        // Same metadata as read(TagAdditionData) but without memory data, since no bank is read.
        TagReadOption option = new TagReadOption();
        option.setReadCount(true);
        option.setRssi(true);
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setTimestamp(true);
        option.setProtocol(true);
        return this.read(TagAdditionData.NONE, option);
    }

    @Override
    public boolean read(TagReadOption opt) {
        return this.read(TagAdditionData.NONE, opt);
    }

    @Override
    public boolean readWithMaskEPC(String maskEPC, int bankdatalength) {
        TagReadOption option = new TagReadOption();
        option.setReadCount(true);
        option.setRssi(true);
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setTimestamp(true);
        option.setProtocol(true);
        Gen2TagFilter maskFilter = null;

        try {
            maskFilter = this.createMaskFilter(maskEPC, bankdatalength);
        } catch (RfidReaderException e) {
            e.printStackTrace();
            return false;
        }

        // EPC_BANK always yields a non-null plan, so setConfig is safe to call here without a null
        // check.
        CommandParams plan = this.makeReadPlan(TagAdditionData.EPC_BANK);
        plan.setConfig(maskFilter);
        return this.readWithOption(plan, option);
    }

    @Override
    public void release() {
        // Stops the worker looper first, so later resetTransceiver posts are refused by the
        // Handler and their Runnable does not run.
        this.workerThread.quit();
        this.handler.removeCallbacks((Runnable)null);
        // After this every reader-dependent method throws or logs "Reader unavailable" instead of
        // touching the native reader.
        this.reader = null;
        this.onTagReadListener = null;
        this.readTagListener = null;
        this.locating = false;
    }

    @Override
    public void removeOnTagReadListener(OnTagReadListener listener) {
        if(listener == this.onTagReadListener) {
            this.onTagReadListener = null;
        }

    }

    @Override
    public void removeTagReadListener(ReadTagListener listener) {
        this.readTagListener = null;
    }

    @Override
    public void setAntennaPower(AntennaPower[] antennaPower) throws RfidReaderException {
        IntTriple[] triples = toNativePowers(antennaPower);
        // A null or empty array converts to zero triples and nothing is written.
        if (triples.length > 0) {
            // Write antenna power settings to reader
            writeParameter(ReaderPaths.permaAntennaPower, triples);
        }
    }

    @Override
    public void setFreqHopTable(List<Integer> frequencies) throws RfidReaderException {
        // The filtered table is written to the reader first and then stored as a bitmap; a failed
        // write throws before anything is sent to flash.
        this.doSetFreqHopTable(frequencies);
        this.writeFreqsToFlash(frequencies);
    }

    @Override
    public void setLocateEPC(String epc) {
        if (epc == null) {
            epc = "";
        }

        // Any non-empty EPC starts locate mode, and the listener receives onStartLocateTag; an
        // empty or null one stops it and sends onStopLocateTag.
        this.locating = !epc.isEmpty();
        ReadTagListener listener;
        if(this.locating) {
            listener = this.readTagListener;
            if(listener != null) {
                listener.onStartLocateTag();
            }
        } else {
            listener = this.readTagListener;
            if(listener != null) {
                listener.onStopLocateTag();
            }
        }

        // Assigned after the callbacks, so getLocateEPC still returns the previous value while the
        // listener runs.
        this.locateEpc = epc;
    }

    /**
     * Registered with the native reader at most once; it reads the current listener fields on each
     * batch.
     */
    private TagBatchListener dataListener;

    @Override
    public void setOnTagReadListener(final OnTagReadListener listener) {
        this.onTagReadListener = listener;
        // The TagBatchListener is built and registered only on the first call. Later calls just
        // replace onTagReadListener, which the callback reads on every batch.
        if(this.dataListener == null) {
            dataListener = new TagBatchListener() {
                @Override
                public void onTags(TagReadRecord[] tags) {
                    // A null batch is logged and ignored, without calling any listener.
                    if(tags == null) {
                        Logger.error(TAG, "=== com.norrilin.TagBatchListener return null! ===");
                    } else {
                        OnTagReadListener tagListener = RfidReaderImpl.this.onTagReadListener;
                        if(tags.length > 0 && tagListener != null) {
                            TagReadData[] tagData = RfidReaderImpl.this.convertTags(tags);
                            tagListener.onTagRead(tagData);
                            // Marks that data has arrived since the read started, which disables
                            // the stopRead reset check for this read.
                            if(RfidReaderImpl.this.lastReadTime > 0L) {
                                RfidReaderImpl.this.lastReadTime = -1L;
                            }
                        }

                        ReadTagListener readListener = RfidReaderImpl.this.readTagListener;
                        // In inventory mode the read listener also gets one extra onInventoryTag
                        // per non-empty batch.
                        if(tags.length > 0 && readListener != null && (RfidReaderImpl.this.locateEpc == null || RfidReaderImpl.this.locateEpc.isEmpty())) {
                            readListener.onInventoryTag();
                        }
                    }

                }
            };
            if(this.reader != null) {
                this.reader.addTagListener(dataListener);
            } else {
                Logger.error(TAG, "Reader unavailable");
            }
        }

    }

    @Override
    public void setTagReadListener(ReadTagListener listener) {
        this.readTagListener = listener;
    }

    @Override
    public void setRegion(Region region) throws RfidReaderException {
        Logger.info(TAG, "setRegion(" + region + ")");
        this.setRegionInternal(region);
        // Stores the index of the Region so getRegion and writeFreqsToFlash can use it.
        DeviceConfig.flags = Region.indexOf(region);
        // Full allowed frequency list for the region, already filtered, boxed into a list for the
        // hop-table and flash writers.
        int[] freqInts = this.getEntireFreqHopTable(region);
        ArrayList freqList = new ArrayList();
        int len = freqInts.length;

        for(int i = 0; i < len; ++i) {
            int freq = freqInts[i];
            freqList.add(Integer.valueOf(freq));
        }

        // For NA, Europe and China the reader's own table after the region change is left in
        // place; only the bitmap below is written.
        if(region != Region.NA && region != Region.Europe && region != Region.China) {
            this.doSetFreqHopTable(freqList);
        }

        // Sends the bitmap even when the hop table was not written.
        this.writeFreqsToFlash(freqList);
    }

    @Override
    public void setRegion(String region) throws RfidReaderException {
        setRegion(Region.get(region));
    }

    void doSetFreqHopTable(List<Integer> list) throws RfidReaderException {
        Logger.info(TAG, "doSetFreqHopTable()    list size = " + list.size());
        // Only frequencies kept by filterFrequencies are written; the two log lines show how many
        // were dropped.
        List<Integer> valid = this.filterFrequencies(list);
        Logger.info(TAG, "doSetFreqHopTable()    list valid size = " + valid.size());

        int[] frequencies = new int[valid.size()];

        for(int i = 0; i < valid.size(); ++i) {
            frequencies[i] = valid.get(i).intValue();
        }

        this.writeParameter(ReaderPaths.hopTable, frequencies);
    }

    @Override
    protected void setFrequenciesInternal(List<Integer> list, boolean saveToFlash) throws RfidReaderException {
        Logger.info(TAG, "doSetFreqHopTable()    list size = " + list.size());
        List<Integer> valid = this.filterFrequencies(list);
        Logger.info(TAG, "doSetFreqHopTable()    list valid size = " + valid.size());

        int[] frequencies = new int[valid.size()];

        for(int i = 0; i < valid.size(); ++i) {
            frequencies[i] = valid.get(i).intValue();
        }

        this.writeParameter(ReaderPaths.hopTable, frequencies);
        // Flash is rewritten only when filtering removed entries; for example, 10 requested with 8
        // valid writes the 8 valid ones.
        if (saveToFlash && valid.size() != list.size()) {
            this.writeFreqsToFlash(valid);
        }
    }

    @Override
    public boolean stopRead() {
        // Ends locate mode on the listener side, but locating and locateEpc are left unchanged.
        if(this.locating) {
            ReadTagListener listener = this.readTagListener;
            if(listener != null) {
                listener.onStopLocateTag();
            }
        }

        if(this.reader != null) {
            // A zero result means the native reader accepted the stop.
            int result = this.reader.tryCommand();
            // If a read started at 1000 ms is stopped at 2600 ms with no tags delivered,
            // lastReadTime is still 1000 and 1600 > 1500, so a handshake is posted; once tags
            // arrive lastReadTime is -1 and this is skipped.
            if (lastReadTime > 0 && System.currentTimeMillis() - lastReadTime > 1500) {
                resetTransceiver();
            }
            if(result == 0) {
                return true;
            }

            return false;
        } else {
            Logger.error(TAG, "Reader unavailable");
            return false;
        }
    }

    @Override
    public TagReadData[] syncRead(int timeoutMs) {
        return this.syncRead(TagAdditionData.NONE, timeoutMs);
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData dataType, int timeoutMs) {
        CommandParams plan = this.makeReadPlan(dataType);
        // Blocking read: readTags installs the plan, waits up to timeoutMs and returns converted
        // tags, or an empty array on any failure.
        return this.readTags(plan, timeoutMs);
    }

    @Override
    public void writeTagData(String epc, int bank, int startAddr, String tagData, String password) throws RfidReaderException {
        this.setOperationMode(1);
        // Converted before the password is written, so malformed data fails without changing the
        // reader's password.
        short[] words = hexToShorts(tagData);
        this.setAccessPassword(password);
        Gen2TagFilter tagFilter = this.createEpcFilter(epc);
        int retries = 2;

        while(true) {
            if(this.reader != null) {
                try {
                    // bank is used as an index into MemBankE.values(), so a value outside that
                    // range throws ArrayIndexOutOfBoundsException, not RfidReaderException.
                    this.reader.writeTagMemory(tagFilter, MemBankE.values()[bank], startAddr, words);
                } catch (ReaderException e) {
                    // Same two-attempt rule as lockTag: the second failure clears the password and
                    // throws.
                    --retries;
                    if(retries >= 1) {
                        continue;
                    }

                    this.setAccessPassword(null);
                    throw new RfidReaderException(e.GetMessage());
                }

                this.setAccessPassword(null);
                return;
            }

            throw new RfidReaderException("Reader unavailable");
        }
    }

    @Override
    public String readTagData(String epc, int bank, int offset, int blockCount, String accessPassword) throws RfidReaderException {
        this.setOperationMode(1);
        this.setAccessPassword(accessPassword);
        Gen2TagFilter tagFilter = this.createEpcFilter(epc);
        int retries = 2;

        while(true) {
            if(this.reader == null) {
                throw new RfidReaderException("Reader unavailable");
            }

            try {
                // Reads blockCount words from the given bank and offset; for example, words
                // {0x1234, 0xABCD} are returned as a hex string from HexUtil.shortsToHex.
                short[] words = this.reader.readTagMemory(tagFilter, MemBankE.values()[bank], offset, blockCount);
                this.setAccessPassword(null);
                return HexUtil.shortsToHex(words);
            } catch (ReaderException e) {
                if(--retries < 1) {
                    this.setAccessPassword(null);
                    throw new RfidReaderException(e.GetMessage());
                }
            }
        }
    }

    @Override
    public void killTag(String epc, String accessPassword) throws RfidReaderException {
        this.setOperationMode(1);
        // Unlike the other tag operations, no access password is written here; the kill password
        // goes directly in the native call.
        Gen2TagFilter tagFilter = this.createEpcFilter(epc);
        byte[] passwordBytes = hexToBytes(accessPassword);
        // The first four bytes are joined big-endian. For example, "12345678" gives 0x12345678.
        // Fewer than four bytes are rejected.
        if (passwordBytes.length < 4) {
            throw new RfidReaderException("Hex string format error!");
        }
        int killPassword = (passwordBytes[0] & 255) << 24 | (passwordBytes[1] & 255) << 16 | (passwordBytes[2] & 255) << 8 | passwordBytes[3] & 255;
        int retries = 2;

        while(true) {
            if(this.reader == null) {
                throw new RfidReaderException("Reader unavailable");
            }

            try {
                // Retried once, like the other tag operations; the second failure throws with the
                // native message.
                this.reader.setTagOption(tagFilter, killPassword);
                return;
            } catch (ReaderException e) {
                if(--retries < 1) {
                    throw new RfidReaderException(e.GetMessage());
                }
            }
        }
    }
    private byte[] magicPrefixB = new byte[] {-1, 23, -86, 77, 111, 100, 117, 108, 101, 116, 101, 99, 104, -86, 4, 12, 0, 0, 0, 1, 0, 0, 5, -36, -100, -69, 63, -28};
    private byte[] magicPrefixC = new byte[] {(byte)255, (byte)22, (byte)-86, (byte)77, (byte)111, (byte)100, (byte)117, (byte)108, (byte)101, (byte)116, (byte)101, (byte)99, (byte)104, (byte)-86, (byte)39, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)13, (byte)-7, (byte)38, (byte)-3, (byte)-69, (byte)-22, (byte)-107};
    private byte[] magicPrefixD = new byte[] {(byte)255, (byte)15, (byte)-86, (byte)77, (byte)111, (byte)100, (byte)117, (byte)108, (byte)101, (byte)116, (byte)101, (byte)99, (byte)104, (byte)-86, (byte)49, (byte)1, (byte)-36, (byte)-69, (byte)38, (byte)-119};

    private static final byte[] magicPrefixA = {(byte)-1, (byte)15, (byte)-86, (byte)77, (byte)111, (byte)100, (byte)117, (byte)108, (byte)101, (byte)116, (byte)101, (byte)99, (byte)104, (byte)-86, (byte)49, (byte)0, (byte)-37, (byte)-69, (byte)49, (byte)-88};

    /**
     * Encodes the valid frequencies as a bitmap over RegionConfig.frequencies, prefixed with the
     * region index, and sends it as raw bytes through the reader's transport.
     */
    private void writeFreqsToFlash(List<Integer> freqList) {
        Logger.info(TAG, "======== writeFreqsToFlash() ========");
        // Frequencies not kept by filterFrequencies leave their bit clear.
        List<Integer> valid = this.filterFrequencies(freqList);
        long currentTimes = System.currentTimeMillis();
        // A call within 50 ms of the last send returns without sending anything, and
        // lastFreqFlashTime is not updated.
        if(currentTimes - this.lastFreqFlashTime < 50L) {
            return;
        } else {
            this.lastFreqFlashTime = currentTimes;
            // First byte is the region index, followed by one bit per known frequency
            int freqCount = (RegionConfig.frequencies.length / 8);
            if (RegionConfig.frequencies.length % 8 != 0) {
                freqCount++;
            }
            byte[] freqs = new byte[freqCount + 1];
            // Region index from setRegion; -1 becomes the byte 0xFF.
            freqs[0] = (byte)DeviceConfig.flags;
            for (int i = 0; i < RegionConfig.frequencies.length; i++) {
                int freq = RegionConfig.frequencies[i];
                boolean found = false;
                for (Integer f : valid) {
                    if (f == freq) {
                        found = true;
                        break;
                    }
                }
                // Bit i lands in byte i/8 + 1 at bit i%8; for example, index 10 sets bit 2 of
                // freqs[2], so that byte becomes 0x04.
                int idx = (i /8) + 1;
                int byteOffset = i % 8;
                if (found) {
                    Logger.info(TAG, "Found freq: " + freq + "    array idx : " + idx + "    byte offset : " + byteOffset);
                    freqs[idx] |= 1 << byteOffset;
                }
            }
            if(this.reader != null) {
                ReaderChannel channel = this.reader.getTransport();
                // Compares exact classes, so a subclass of TagReader or UsbReader matches neither
                // branch and nothing is sent, though the bytes are still logged.
                if (channel.getClass().equals(TagReader.class)) {
                    TagReader tagReader = (TagReader)channel;
                    tagReader.sendBytes(freqs);
                } else if (channel.getClass().equals(UsbReader.class)) {
                    UsbReader usbReader = (UsbReader)channel;
                    usbReader.sendRaw(freqs);
                }
                Logger.info(TAG, freqs);
            } else {
                Logger.error(TAG, "Reader unavailable");
            }
        }
    }

    /**
     * Odd-length input is padded with "0" on the right, so "ABC" becomes bytes 0xAB, 0xC0; a null
     * string throws NullPointerException.
     */
    private static byte[] hexToBytes(String hex) throws RfidReaderException {
        if (hex.length() % 2 != 0) {
            hex = hex + "0";
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            try {
                // Each pair of characters is parsed as base 16; a non-hex pair throws
                // RfidReaderException.
                bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            } catch (Exception e) {
                throw new RfidReaderException("Hex string format error!");
            }
        }
        return bytes;
    }

    private static short[] hexToShorts(String hex) throws RfidReaderException {
        // Uses hex.length()/2 without padding, so "ABC" gives one byte 0xAB and bytesToShorts then
        // rejects it as an odd byte count.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            try {
                bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            } catch (Exception e) {
                throw new RfidReaderException("Hex string format error!");
            }
        }
        return bytesToShorts(bytes);
    }

    private void setAccessPassword(String accessPassword) throws RfidReaderException {
        try {
            // null writes this constant; every tag operation calls this with null to clear the
            // password it set.
            if(accessPassword == null) {
                accessPassword = "00000000";
            }

            Gen2Password gen2Password = new Gen2Password(accessPassword);
            this.writeParameter(ReaderPaths.gen2AccessPassword, gen2Password);
        } catch (ReaderException e) {
            throw new RfidReaderException(e.GetMessage());
        }
    }

    private TagReadData[] readTags(CommandParams commandParams, int timeOutInMs) {
        // A plan the reader refuses gives an empty result, with no read attempted.
        if (!this.applyReadPlan(commandParams)) {
            return new TagReadData[0];
        }
        if(this.reader != null) {
            try {
                // Turns off the antenna port check before each blocking read.
                this.reader.setParameterWithRetry(ReaderPaths.antennaCheckPort, Boolean.FALSE);
                TagReadRecord[] tagRecords = this.reader.readTags(timeOutInMs);
                // A null result is logged and does not count toward emptyRoundCount.
                if (tagRecords == null) {
                    Logger.error(TAG, "=== com.norrilin.Reader.Read() return null! ===");
                    return new TagReadData[0];
                } else {
                    // Five empty rounds in a row (counter 1, 2, 3, 4, 5) trigger one reset and
                    // restart the count at 0; any round with tags resets it immediately.
                    if(tagRecords.length > 0) {
                        this.emptyRoundCount = 0;
                    } else {
                        ++this.emptyRoundCount;
                    }

                    if(this.emptyRoundCount >= 5) {
                        this.emptyRoundCount = 0;
                        this.resetTransceiver();
                    }

                    return this.convertTags(tagRecords);
                }
            } catch (ReaderException e) {
                e.printStackTrace();
                return new TagReadData[0];
            }
        } else {
            Logger.error(TAG, "Reader unavailable");
            return new TagReadData[0];
        }
    }

    private void resetTransceiver() {
        // Posted to the worker thread so the handshake does not block the reading or stopping
        // caller.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the task runs, so a release() that happens after posting is
                // seen here.
                RfidReaderBase currentReader = reader;
                if (currentReader != null) {
                    Logger.debug(TAG,"Long time inventory without data received, try to reset transceiver.");
                    currentReader.sendHandshake();
                } else {
                    Logger.error(TAG, "Reader unavailable");
                }
            }
        });
    }

    private boolean readWithOption(CommandParams commandParams, TagReadOption tagOption) {
        // Restarting a read while locating tells the listener that locating has resumed.
        if(this.locating) {
            ReadTagListener listener = this.readTagListener;
            if(listener != null) {
                listener.onStartLocateTag();
            }
        }

        if (!this.applyReadPlan(commandParams)) {
            return false;
        }
        // Recorded before the start command, so stopRead can tell whether any batch has arrived
        // since.
        this.lastReadTime = System.currentTimeMillis();
        if(this.reader != null) {
            // The option's metadata selection is converted into the native code; a zero result
            // means the continuous read started.
            int result = this.reader.tryCommandWithCode(tagOption.applyToSilion());
            return result == 0;
        } else {
            Logger.error(TAG, "Reader unavailable");
            return false;
        }
    }

    private CommandParams makeReadPlan(TagAdditionData dataType) {
        Logger.info(TAG, "makeReadPlan()    dataType = " + dataType);
        // Every plan reads on antenna 1 only.
        int[] antennas = new int[]{1};

        MemBankE memBank = null;
        int offset = 0;
        byte len = 0;
        switch (dataType) {
            case NONE:
                break;
            // Offsets and lengths are in 16-bit words; for example, EPC_BANK reads 6 words (96
            // bits) starting at word 2.
            case RESERVED_BANK:
                memBank = MemBankE.RESERVED;
                offset = 2;
                len = 2;
                break;
            case EPC_BANK:
                memBank = MemBankE.EPC;
                offset = 2;
                len = 6;
                break;
            case TID_BANK:
                memBank = MemBankE.TID;
                offset = 0;
                len = 6;
                break;
            case USER_BANK:
                memBank = MemBankE.USER;
                offset = 0;
                len = 32;
                break;
            case CONFIG_WORD:
                memBank = MemBankE.EPC;
                offset = 11;
                len = 1;
                break;
        }
        CommandParams commandParams = null;
        if (memBank != null) {
            Protocol protocol = Protocol.Gen2;
            ReadData data1 = new ReadData(memBank, offset, len);
            // Timeout for the embedded memory read, given to the plan in milliseconds.
            short timeoutMillis = 10;
            commandParams = new CommandParams(antennas, protocol, null, data1, timeoutMillis);
        }
        return commandParams;
    }

    private boolean applyReadPlan(CommandParams commandParams) {
        // A null plan from NONE becomes a plain antenna-1 inventory plan with no memory read.
        if(commandParams == null) {
            int[] antennas = new int[] { 1 };
            commandParams = new CommandParams(antennas);
        }
        if(this.reader != null) {
            try {
                this.reader.setParameterWithRetry(ReaderPaths.readPlan, commandParams);
                return true;
            } catch (ReaderException e) {
                e.printStackTrace();
            }
        } else {
            Logger.error(TAG, "Reader unavailable");
        }
        return false;
    }

    /**
     * Any native failure is rethrown as RfidReaderException carrying the reader's message.
     */
    private void writeParameter(String path, Object param) throws RfidReaderException {
        if(this.reader != null) {
            try {
                this.reader.setParameterWithRetry(path, param);
            } catch (ReaderException e) {
                throw new RfidReaderException(e.GetMessage());
            }
        } else {
            throw new RfidReaderException("Reader unavailable");
        }
    }

    /**
     * The caller casts the result to the type the path is known to hold, so a wrong cast surfaces
     * as ClassCastException.
     */
    private Object readParameter(String path) throws RfidReaderException {
        if (this.reader != null) {
            try {
                return this.reader.getParameterWithRetry(path);
            } catch (ReaderException e) {
                throw new RfidReaderException(e.GetMessage());
            }
        } else {
            throw new RfidReaderException("Reader unavailable");
        }
    }

    @Override
    void setRegionInternal(Region region) throws RfidReaderException {
        Logger.info(TAG, "doSetRegion(" + region + ")");
        // Only the region is written here; setRegion adds the hop table and flash steps.
        this.writeParameter(ReaderPaths.regionId, region.getSilionRegion());
        DeviceConfig.flags = Region.indexOf(region);
    }

    private void setOperationMode(int mode) throws RfidReaderException {
        // Writes the mode value to the tag-operation antenna path, so the 1 passed by every caller
        // selects antenna 1 for tag operations.
        this.writeParameter(ReaderPaths.tagopAntenna, Integer.valueOf(mode));
    }

    private Gen2TagFilter createMaskFilter(String maskData, int bitLength) throws RfidReaderException {
        byte[] dataBytes = hexToBytes(maskData);
        // bitLength counts hex digits past the 32 bits of CRC and PC words; for example, bitLength
        // 4 starts matching at bit 48, and mask "3000" matches 16 bits.
        return new Gen2TagFilter(MemBankE.EPC, 32 + bitLength * 4, dataBytes, dataBytes.length * 8);
    }

    private Gen2TagFilter createEpcFilter(String epcString) throws RfidReaderException {
        byte[] epcBytes = hexToBytes(epcString);
        // Matching starts at bit 32 of the EPC bank, just after the CRC and PC words, and covers
        // every byte of the given EPC.
        return new Gen2TagFilter(MemBankE.EPC, 32, epcBytes, epcBytes.length * 8);

    }

    /**
     * Pairs bytes big-endian; for example, {0x12, 0x34, 0xAB, 0xCD} gives {0x1234, (short)0xABCD},
     * and an odd count throws.
     */
    private static short[] bytesToShorts(byte[] bytes) throws RfidReaderException {
        if (bytes.length % 2 != 0) {
            throw new RfidReaderException("Hex string format error!");
        }
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            short hi = (short)(bytes[i * 2] & 0xFF);
            short lo = (short)(bytes[i * 2 + 1] & 0xFF);
            shorts[i] = (short)((hi << 8) | lo);
        }
        return shorts;
    }

    private TagReadData[] convertTags(TagReadRecord[] tagRecords) {
        int size = tagRecords.length;
        TagReadData[] tagData = new TagReadData[size];
        // While locating, holds only the last record whose EPC matches.
        TagReadData[] validData = new TagReadData[1];
        ReadTagListener readListener = this.readTagListener;

        for(int i = 0; i < size; ++i) {
            tagData[i] = new TagReadData(tagRecords[i]);
            if(this.locating) {
                // An exact, case-sensitive string match against locateEpc.
                if(tagData[i].getEpcHexStr().equals(this.locateEpc)) {
                    validData[0] = new TagReadData(tagRecords[i]);
                    if(readListener != null) {
                        // Averages the RSSI over the read count; for example, -150 over 3 reads
                        // gives -50, and integer division truncates toward zero.
                        int rssi = tagData[i].getRssi() / tagData[i].getReadCount();
                        readListener.onLocateTagRead(rssi);
                    }
                }
            } else if(readListener != null) {
                readListener.onInventoryTag();
            }
        }

        if(this.locating) {
            // While locating, the result has one element for the matching tag, or none; otherwise
            // every record is returned in order.
            return validData[0] != null ? validData : new TagReadData[0];
        } else {
            return tagData;
        }
    }

    private static AntennaPower[] toAntennaPowers(IntTriple[] nativePowers) {
        // Returns an empty array for null or empty input, so callers never receive null.
        if(nativePowers != null && nativePowers.length != 0) {
            AntennaPower[] powers = new AntennaPower[nativePowers.length];

            for(int i = 0; i < nativePowers.length; ++i) {
                IntTriple nativePower = nativePowers[i];
                powers[i] = new AntennaPower(nativePower.getFirst(), nativePower.getSecond(), nativePower.getThird());
            }

            return powers;
        } else {
            return new AntennaPower[0];
        }
    }

    private static IntTriple[] toNativePowers(AntennaPower[] powers) {
        // Null or empty input gives an empty array, which setAntennaPower treats as nothing to
        // write.
        if(powers != null && powers.length != 0) {
            IntTriple[] nativePowers = new IntTriple[powers.length];

            for(int i = 0; i < powers.length; ++i) {
                AntennaPower power = powers[i];
                nativePowers[i] = new IntTriple(power.antennaId, power.readPower, power.writePower);
            }

            return nativePowers;
        } else {
            return new IntTriple[0];
        }
    }

    @Override
    public int[] getFreqHopTable() throws RfidReaderException {
        // The reader's table is filtered against the known frequencies, with the unfiltered table
        // returned when the filter gives null.
        int[] fromReader = (int[])this.readParameter(ReaderPaths.hopTable);
        int[] fromLocal = filterFrequencies(fromReader);
        return (fromLocal != null) ? fromLocal : fromReader;
    }

    @Override
    public int[] getEntireFreqHopTable(Region region) {
        // Allowed frequencies for the region from RegionConfig, filtered in the same way as other
        // hop tables.
        return filterFrequencies(region, RegionConfig.getFrequencies(region));
    }

    @Override
    public Region[] getSupportRegions() {
        return new Region[]{Region.China, Region.NA, Region.Europe, Region.Algeria, Region.ANZ, Region.Bangladesh, Region.Brazil, Region.BruneiDarussalam, Region.Chile, Region.HongKong, Region.India,
                Region.Indonesia, Region.Israel, Region.Korea, Region.Malaysia, Region.Peru, Region.Russian, Region.Singapore, Region.SouthAfrica, Region.Taiwan, Region.Thailand, Region.VenezuelaRB,
                Region.Vietnam, Region.Morocco, Region.Japan,
        };
    }
}
