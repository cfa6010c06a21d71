/*
 * Adapts a HoneywellReader core to the BaseReader API. Each public operation forwards to the core
 * and turns a false result or a ReaderException2 into an RfidReaderException. Subclasses supply
 * the core through createCore, which the constructor calls; if it returns null, a core built over
 * a Communicator whose methods do nothing is used instead. Tag batches from the core reach
 * internalTagListener, which applies locate filtering when a locate EPC is set and then passes the
 * batch to every registered OnTagReadListener. Frequency lists are filtered before they reach the
 * core, and the filtered list is then handed to writeFreqsToFlash2, a hook that does nothing here.
 */
package com.honeywell.rfidservice.rfid;

import android.content.Context;

import app.reader.HoneywellReader;
import app.reader.ReaderException2;
import comm.Communicator;
import com.honeywell.rfidservice.DeviceConfig;
import logging.Logger;
import transport.ReadCallback;
import transport.Transport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRfidReader extends BaseReader {
    /**
     * Fixed after construction and never null: the constructor substitutes a fallback core when
     * createCore returns null.
     */
    protected final HoneywellReader core;
    protected final WeakReference<Context> contextRef2;
    /**
     * True exactly when setLocateEPC last received a non-empty EPC. It switches both
     * internalTagListener and readTagsInternal into locate filtering.
     */
    private boolean locating;
    /**
     * Lets a subclass pass an object out of createCore, which runs inside this constructor before
     * the subclass's own fields can be assigned.
     */
    private Object userData = null;
    private String locateEpc = "";
    private ReadTagListener tagReadListener;
    /**
     * Guarded by synchronizing on the list itself in add, remove and dispatch.
     */
    private final List<OnTagReadListener> tagReadListeners = new ArrayList<OnTagReadListener>();

    /**
     * Registered on the core in the constructor and removed in release, so it sees every
     * asynchronous batch while the reader is live.
     */
    private final OnTagReadListener internalTagListener = new OnTagReadListener() {

        @Override
        public void onTagRead(TagReadData[] tagReadDatas) {
            ReadTagListener listener = AbstractRfidReader.this.tagReadListener;
            TagReadData[] result = tagReadDatas;
            // In locate mode the batch shrinks to at most one tag: the last entry whose EPC hex
            // string equals locateEpc. With no match, listeners still get called, but with an
            // empty array.
            if (locating) {
                result = new TagReadData[1];
                for (TagReadData data : tagReadDatas) {
                    if (data.getEpcHexStr().equals(locateEpc)) {
                        result[0] = data;
                        // Average RSSI per read, using integer division: rssi -120 with readCount
                        // 3 gives a strength of -40.
                        int strength = data.getRssi() / data.getReadCount();
                        if (listener != null) {
                            listener.onLocateTagRead(strength);
                        }
                    }
                }
                if (result[0] == null) {
                    result = new TagReadData[0];
                }
            } else if (listener != null && tagReadDatas.length > 0) {
                // This fires once for every non-empty batch outside locate mode.
                listener.onInventoryTag();
            }
            // Listeners run while the lock is held, so adding or removing a listener from another
            // thread waits until dispatch finishes instead of changing the list mid-iteration.
            synchronized (tagReadListeners) {
                for (OnTagReadListener l : tagReadListeners) {
                    l.onTagRead(result);
                }
            }
        }
    };

    /**
     * Filters the list and applies it to the core without touching the flash hook. The callers
     * decide whether to persist.
     */
    protected void doSetFreqHopTable(List<Integer> frequencies) throws RfidReaderException {
        frequencies = filterFrequencies(frequencies);
        boolean ok = core.setFreqHopTable(frequencies);
        if (!ok) {
            throw new RfidReaderException("Failed to set frequency hop table");
        }
    }

    /**
     * The args are passed unchanged to createCore. Because that call happens before subclass field
     * initialisers run, createCore may rely only on args and setUserData.
     */
    protected AbstractRfidReader(Context context, Object... args) {
        super(context);
        contextRef2 = new WeakReference<Context>(context);
        HoneywellReader tmp = createCore(args);
        if (tmp == null) {
            // Fallback core over a Communicator with empty methods, so later calls on core never
            // face a null.
            tmp = new HoneywellReader.ReaderBuilder()
                    .setLinkConfig(new Communicator() {
                        @Override
                        public void addListener(Transport transport) {

                        }

                        @Override
                        public void setFastPolling(boolean isFast) {

                        }

                        @Override
                        public void send(byte[] data) {

                        }

                        @Override
                        public void close() {

                        }

                        @Override
                        public void removeListener(Transport transport) {

                        }

                        @Override
                        public void open() {

                        }

                        @Override
                        public void release() {

                        }
                    })
                    .build();
        }
        core = tmp;
        core.addTagReadListener(internalTagListener);
    }

    protected abstract HoneywellReader createCore(Object... args);

    /**
     * Returns the result of core.open(), so checking readiness also opens the core.
     */
    public boolean isReady() {
        return core.open();
    }

    @Override
    public Region[] getAllRegions() {
        // Converts each RegionV2 one for one, keeping the core's order.
        RegionV2[] entitys = core.getAllRegions();
        Region[] result = new Region[entitys.length];
        for (int i = 0; i < entitys.length; i++) {
            result[i] = entitys[i].toRegion();
        }
        return result;
    }

    @Override
    public AntennaPower[] getAntennaPower() {
        return core.getAntennaPower();
    }

    @Override
    @Deprecated
    public int[] getEntireFreqHopTable(Region region) {
        // The filtered table is returned when the filter yields one; a null from the filter falls
        // back to the raw table.
        int[] frequencies = core.getEntireFreqHopTable(region);
        int[] filtered = filterFrequencies(region, frequencies);
        if (filtered != null) {
            return filtered;
        }
        return frequencies;
    }

    @Override
    public int[] getFreqHopTable() throws RfidReaderException {
        int[] frequencies = core.getFreqHopTable();
        // A null table from the core is treated as a read failure.
        if (frequencies == null) {
            throw new RfidReaderException("Failed to get frequency hop table");
        }
        int[] filtered = filterFrequencies(frequencies);
        if (filtered != null) {
            return filtered;
        }
        return frequencies;
    }

    @Override
    public String getHardwareVersion() {
        return core.getHardwareVersion();
    }

    @Override
    public String getLocateEPC() {
        return locateEpc;
    }

    @Override
    public int getProfile() throws RfidReaderException {
        try {
            return core.getProfile();
        } catch (ReaderException2 e) {
            e.printStackTrace();
            throw new RfidReaderException(e.getMessage());
        }
    }

    @Override
    @Deprecated
    public Region getRegion() throws RfidReaderException {
        try {
            Region region = core.getRegion();
            // Records the region index in DeviceConfig.flags. BleReader later writes that value as
            // the first byte of its flash payload.
            DeviceConfig.flags = Region.indexOf(region);
            return region;
        } catch (ReaderException2 e) {
            e.printStackTrace();
            throw new RfidReaderException(e.getMessage());
        }
    }

    @Override
    public Gen2.Session getSession() {
        return core.getSession();
    }

    @Override
    public String getSoftwareVersion() {
        return core.getSoftwareVersion();
    }

    @Override
    public Region[] getSupportRegions() {
        RegionV2[] entitys = core.getSupportRegions();
        Region[] result = new Region[entitys.length];
        for (int i = 0; i < entitys.length; i++) {
            result[i] = entitys[i].toRegion();
        }
        return result;
    }

    @Override
    public float getTemperature() throws RfidReaderException {
        try {
            return core.getTemperature();
        } catch (ReaderException2 e) {
            Logger.error(e);
            throw new RfidReaderException(e.getMessage());
        }
    }

    @Override
    public void killTag(String epc, String password) throws RfidReaderException {
        boolean done = core.killTag(epc, password);
        if (!done) {
            throw new RfidReaderException("Failed to kill tag");
        }
    }

    @Override
    public void lockTag(String epc, Gen2.LockBank bank, Gen2.LockType type, String password) throws RfidReaderException {
        try {
            boolean done = core.lockTag(epc, bank, type, password);
            if (!done) {
                throw new RfidReaderException("Failed to lock tag");
            }
        } catch (ReaderException2 e) {
            throw new RfidReaderException(e.getMessage());
        }
    }

    @Override
    public boolean read() {
        // Enables every metadata field except tag data, with no mask and no extra bank.
        TagReadOption option = new TagReadOption();
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setTimestamp(true);
        option.setRssi(true);
        option.setProtocol(true);
        option.setReadCount(true);
        return readInternal(null, TagAdditionData.NONE, option);
    }

    @Override
    public String readTagData(String epc, int bank, int address, int length, String password) throws RfidReaderException {
        // Checked before the core call: the limit 0x100000 is 1048576.
        if (length > 0x100000) {
            throw new RfidReaderException("The block counts is too large, maximum: " + 0x100000);
        }
        try {
            return core.readTagData(epc, bank, address, length, password);
        } catch (ReaderException2 e) {
            Logger.error(e);
            throw new RfidReaderException(e.getMessage());
        }
    }

    @Override
    public boolean readWithMaskEPC(String epc, int startAddress) {
        return readWithMaskEPC(epc, startAddress, TagAdditionData.EPC_BANK);
    }

    /**
     * Stops intake and detaches the internal listener first, so no batches arrive while the link
     * is torn down. It then retries connect() and then close() until each returns true, polling
     * every 10 ms. This blocks for as long as the core keeps refusing. The OnTagReadListener list
     * is left as it is.
     */
    @Override
    public void release() {
        core.stopAccepting();
        core.removeTagReadListener(internalTagListener);
        long lastLogTime, now;
        lastLogTime = 0l;
        while (!core.connect()) {
            now = System.currentTimeMillis();
            // Throttles warnings to one per second: with 10 ms sleeps, about 100 failed attempts
            // share one log line.
            if (now - lastLogTime >= 1000) {
                Logger.warn("HonReader", "Failed to deInit comm, maybe busy.");
                lastLogTime = now;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        lastLogTime = 0l;
        while (!core.close()) {
            now = System.currentTimeMillis();
            if (now - lastLogTime >= 1000) {
                Logger.warn("HonReader", "Failed to release comm, maybe busy.");
                lastLogTime = now;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        releaseResources();
        tagReadListener = null;
    }

    @Override
    public void removeOnTagReadListener(OnTagReadListener listener) {
        synchronized (tagReadListeners) {
            tagReadListeners.remove(listener);
        }
    }

    @Override
    public void removeTagReadListener(ReadTagListener listener) {
        // Clears the listener only if the caller passes the instance currently set.
        if (tagReadListener == listener) {
            tagReadListener = null;
        }
    }

    @Override
    public void setAntennaPower(AntennaPower[] powers) throws RfidReaderException {
        boolean ok = core.setAntennaPower(powers);
        if (!ok) {
            throw new RfidReaderException("Failed to set antenna power");
        }
    }

    @Override
    public void setFreqHopTable(List<Integer> list) throws RfidReaderException {
        doSetFreqHopTable(list);
        // The list is filtered again here because doSetFreqHopTable keeps its filtered copy local.
        writeFreqsToFlash2(filterFrequencies(list));
    }

    protected void writeFreqsToFlash2(List<Integer> frequencies) {}

    @Override
    public void setLocateEPC(String epc) {
        // A null EPC is treated as empty, and empty ends locate mode.
        if (epc == null) {
            epc = "";
        }
        boolean locate = !epc.isEmpty();
        locating = locate;
        ReadTagListener listener = tagReadListener;
        // The start or stop callback fires on every call, even when the mode does not change.
        if (locate) {
            if (listener != null) {
                listener.onStartLocateTag();
            }
        } else {
            if (listener != null) {
                listener.onStopLocateTag();
            }
        }
        locateEpc = epc;
    }

    @Override
    public void setOnTagReadListener(OnTagReadListener listener) {
        synchronized (tagReadListeners) {
            tagReadListeners.add(listener);
        }
    }

    @Override
    public void setProfile(int p) throws RfidReaderException {
        boolean ok = core.setProfile(p);
        if (!ok) {
            throw new RfidReaderException("Failed to set profile for ProfileId " + p);
        }
    }

    @Override
    public boolean setQ(int Q) {
        return core.setQ(Q);
    }

    @Override
    @Deprecated
    public void setRegion(Region region) throws RfidReaderException {
        setRegionInternal(region);
        DeviceConfig.flags = Region.indexOf(region);

        int[] frequencies = getEntireFreqHopTable(region);
        List<Integer> table = new ArrayList<Integer>();
        for (int f : frequencies) {
            table.add(f);
        }
        doSetFreqHopTable(table);
        writeFreqsToFlash2(filterFrequencies(table));
    }

    @Override
    public void setRegion(String region) throws RfidReaderException {
        // Looks the region up by name through Region.get, then follows the same path as the Region
        // overload.
        setRegion(Region.get(region));
    }

    @Override
    public void setSession(Gen2.Session session) throws RfidReaderException {
        boolean ok = core.setSession(session);
        if (!ok) {
            throw new RfidReaderException("Failed to set session for Session" + session);
        }
    }

    @Override
    public void setTagReadListener(ReadTagListener listener) {
        tagReadListener = listener;
    }

    @Override
    public boolean setTarget(int t) {
        return core.setTarget(t);
    }

    @Override
    public boolean setWorkMode(Gen2.Session session, int profileId, int target, int q) {
        // Bundles the four Gen2 settings so the core applies them in one call.
        WorkMode workMode = new WorkMode();
        workMode.session = session;
        workMode.profileId = profileId;
        workMode.target = target;
        workMode.Q = q;
        return core.setWorkMode(workMode);
    }

    @Override
    public boolean stopRead() {
        // Notifies the stop but leaves locating set, so the next read fires onStartLocateTag again
        // and still filters.
        if (locating) {
            ReadTagListener listener = tagReadListener;
            if (listener != null) {
                listener.onStopLocateTag();
            }
        }
        return core.stopRead();
    }

    @Override
    public TagReadData[] syncRead(int timeout) {
        return readTagsInternal(TagAdditionData.NONE, timeout);
    }

    @Override
    public void writeTagData(String epc, int bank, int wordPtr, String newTagData, String password) throws RfidReaderException {
        try {
            core.writeTagData(epc, bank, wordPtr, newTagData, password);
        } catch (ReaderException2 e) {
            Logger.error(e);
            throw new RfidReaderException(e.getMessage());
        }
    }

    /**
     * Pairs with getUserData; BleReader reads the slot once after construction and then clears it.
     */
    protected void setUserData(Object userData) {
        this.userData = userData;
    }

    protected HoneywellReader getCore() {
        return core;
    }

    protected Object getUserData() {
        return userData;
    }

    public ReaderModel getStatus() {
        return core.detectModel();
    }

    public ReaderModel getDeviceInfo() {
        return core.getModel();
    }

    protected abstract void releaseResources();

    /**
     * Only the E710 model has a full hop table here. Any other model gets an empty array, which
     * makes BleReader's flash payload just the region byte.
     */
    public static int[] getFreqHopTableFor(ReaderModel module) {
        if (ReaderModel.E710 == module) {
            return HoneywellReader.getAllHopTable(ReaderModel.E710);
        }
        return new int[0];
    }

    @Override
    public boolean readWithMaskEPC(String epc, int startAddress, TagAdditionData data) {
        TagReadOption option = new TagReadOption();
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setTimestamp(true);
        option.setRssi(true);
        option.setProtocol(true);
        option.setReadCount(true);
        // Masks inventory to tags whose EPC bank content at startAddress matches epc.
        BankInfo bankInfo = new BankInfo(1);
        bankInfo.setStartAddr(startAddress);
        bankInfo.setBankValue(epc);
        return readInternal(bankInfo, data, option);
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData data, int timeout) {
        return readTagsInternal(data, timeout);
    }

    /**
     * Adapts a ReaderCallback to the core's ReadCallback: the core's onStart goes to
     * callback.onComplete, its onComplete(error) to callback.onError(error), and progress passes
     * through unchanged.
     */
    public boolean startTagOperation(String target, final ReaderCallback callback, boolean op) {
        return core.startReading(target, new ReadCallback() {
            @Override
            public void onStart() {
                callback.onComplete();
            }

            @Override
            public void onComplete(String error) {
                callback.onError(error);
            }

            @Override
            public void onProgress(long process, long size) {
                callback.onProgress(process, size);
            }
        }, op);
    }

    /**
     * Synchronous counterpart of internalTagListener. It applies the same locate filtering but
     * returns the result instead of dispatching it, so OnTagReadListeners are not called. A null
     * from the core is passed straight through.
     */
    private TagReadData[] readTagsInternal(TagAdditionData data, int timeout) {
        TagReadData[] tags = TagAdditionData.NONE == data ?
                core.readTagsSync(timeout) : core.readTagsSyncWithData(data, timeout);
        if (null == tags) {
            return null;
        }
        ReadTagListener listener = tagReadListener;
        if (locating) {
            TagReadData[] result = new TagReadData[1];
            for (TagReadData tag : tags) {
                if (tag.getEpcHexStr().equals(locateEpc)) {
                    result[0] = tag;
                    int strength = tag.getRssi() / tag.getReadCount();
                    if (listener != null) {
                        listener.onLocateTagRead(strength);
                    }
                }
            }
            if (result[0] == null) {
                result = new TagReadData[0];
            }
            return result;
        } else {
            if (listener != null && tags.length > 0) {
                listener.onInventoryTag();
            }
        }

        return tags;
    }

    @Override
    public boolean read(TagAdditionData data) {
        TagReadOption option = new TagReadOption();
        option.setFrequency(true);
        option.setAntennaId(true);
        option.setData(true);
        option.setTimestamp(true);
        option.setRssi(true);
        option.setProtocol(true);
        option.setReadCount(true);
        return readInternal(null, data, option);
    }

    @Override
    public boolean read(TagReadOption option) {
        return readInternal(null, TagAdditionData.NONE, option);
    }

    @Override
    public boolean read(TagAdditionData data, TagReadOption option) {
        return readInternal(null, data, option);
    }

    /**
     * Chooses between three core calls. CONFIG_WORD pairs the given bankInfo, which may be null,
     * with a one-block read starting at word 0x0b. Without a bankInfo it does a plain read or a
     * read with extra data. With a bankInfo it does a masked bank read.
     */
    private boolean readInternal(BankInfo bankInfo, TagAdditionData ptr, TagReadOption option) {
        ReadTagListener listener = tagReadListener;
        if (locating) {
            if (listener != null) {
                listener.onStartLocateTag();
            }
        }
        if (TagAdditionData.CONFIG_WORD == ptr) {
            BankInfo bankInfo2 = new BankInfo(null, 1);
            bankInfo2.setStartAddr(0x0b);
            bankInfo2.setBlockcnt(1);
            return core.readBankPair(bankInfo, bankInfo2, option);
        } else if (null == bankInfo) {
            // NONE selects the plain read; any other value reads that extra data with each tag.
            return TagAdditionData.NONE == ptr ?
                    core.read(option) : core.readWithData(ptr, option);
        } else {
            return core.readBank(bankInfo, ptr, option);
        }
    }

    @Override
    void setRegionInternal(Region region) throws RfidReaderException {
        boolean ok = core.setRegion(region);
        if (!ok) {
            throw new RfidReaderException("Failed to set region");
        }
        DeviceConfig.flags = Region.indexOf(region);
    }

    @Override
    protected void setFrequenciesInternal(List<Integer> frequencies, boolean b) throws RfidReaderException {
        List<Integer> tmpFreqs = filterFrequencies(frequencies);
        boolean ok = core.setFreqHopTable(tmpFreqs);
        if (!ok) {
            throw new RfidReaderException("Failed to set frequency hop table");
        }
        if (b && tmpFreqs.size() != frequencies.size()) {
            writeFreqsToFlash2(tmpFreqs);
        }
    }

    /**
     * Same callback mapping as startTagOperation, but started through the core's filtered read
     * with the given mask.
     */
    public boolean runTagOperation(String mask, final ReaderCallback callback, boolean b) {
        return core.startReadingWithFilter( mask, new ReadCallback() {
            @Override
            public void onStart() {
                callback.onComplete();
            }

            @Override
            public void onComplete(String error) {
                callback.onError(error);
            }

            @Override
            public void onProgress(long process, long size) {
                callback.onProgress(process, size);
            }
        }, b);
    }
}
