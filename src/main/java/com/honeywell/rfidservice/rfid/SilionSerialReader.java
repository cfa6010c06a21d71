/*
 * Drives a serial UHF tag reader through one Reader object and exposes it through BaseReader's
 * API. Most settings methods fill a holder or a one-element array, pass it to the reader with an
 * MTR_PARAM_* key, and treat any status other than MT_OK_ERR as failure. Continuous reads start
 * the reader with an embedded-data plan and then run a ReadLoop thread that polls for tags every
 * 50 ms and hands them to the single OnTagReadListener. syncRead does one blocking read instead.
 * Tag read, write and lock narrow the reader to one EPC with a tag filter and clear that filter in
 * finally. Region and hop-table changes update the static DeviceConfig.flags and are saved to
 * default SharedPreferences.
 */
package com.honeywell.rfidservice.rfid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.honeywell.rfidservice.DeviceConfig;
import com.norrilin.ReaderException;
import com.norrilin.CommandParams;
import com.norrilin.Protocol;
import com.uhf.api.cls.Reader;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * Holds one Reader until release sets it to null; most methods use the field directly, so calling
 * them after release throws NullPointerException.
 */
public class SilionSerialReader extends BaseReader {

    private static int[] crcTable = {
            0x0000, 0x1021, 0x2042, 0x3063,
            0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b,
            0xc18c, 0xd1ad, 0xe1ce, 0xf1ef
    };

    /**
     * Every hardware call goes through this object; ReadLoop and clearTagFilter check it for null
     * because release clears it.
     */
    private Reader reader;
    /**
     * Started in the constructor and quit in release, so each instance owns one live thread until
     * release.
     */
    private HandlerThread handlerThread;
    /**
     * Bound to the looper of handlerThread.
     */
    private Handler handler;
    /**
     * At most one listener; setOnTagReadListener replaces it, and it is called from the ReadLoop
     * thread.
     */
    private OnTagReadListener listener;
    /**
     * The current polling thread; startReadLoop replaces it on each successful continuous read.
     */
    private ReadLoop readLoop;

    /**
     * A weak reference keeps this object from holding the Context alive; saveSettings writes
     * nothing once the Context has been collected.
     */
    private final WeakReference<Context> contextRef4;
    private int hopIndex = 0;
    private long timestamp = 0L;
    com.uhf.api.cls.a_2 apiObject = new com.uhf.api.cls.a_2();

    /**
     * The thread is started before the Handler is built because getLooper needs a running
     * HandlerThread.
     */
    public SilionSerialReader(final Reader reader, final Context context) {
        super(context);
        this.reader = reader;
        handlerThread = new HandlerThread("RfidReader");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        contextRef4 = new WeakReference<>(context);
    }

    /**
     * Only clears the flag and does not join, so the thread ends after its current poll and sleep
     * of up to 50 ms.
     */
    private void stopReadLoop() {
        if (readLoop != null) {
            readLoop.running = false;
        }
    }

    /**
     * The old loop is signalled but not awaited, so it finishes its current iteration on its own
     * while the new one starts.
     */
    private void startReadLoop() {
        if (readLoop != null) {
            readLoop.running = false;
        }
        readLoop = new ReadLoop();
        readLoop.start();
    }

    private class ReadLoop extends Thread {

        /**
         * Volatile so that a write from the caller's thread is seen by the loop thread.
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            super.run();
            try {
                // The loop ends when stopReadLoop clears running or when release sets reader to
                // null.
                while (running && reader != null) {
                    int[] tagCount = new int[]{0};
                    // tagCount is an out-parameter that the call fills with the number of tags
                    // waiting.
                    Reader.p_2 ret = reader.a(tagCount);

                    // running is checked again after the call so that tags that arrive after
                    // stopReadLoop are not delivered.
                    if (running && ret == Reader.p_2.MT_OK_ERR) {
                        // 读取tag 数据
                        List<Reader.TAGINFO> tagInfos = new ArrayList<>();
                        // Entries are fetched one at a time; the first non-OK fetch ends the
                        // batch. With a count of 5 and a failure on the third fetch, the listener
                        // gets 2 tags.
                        for (int i = 0; i < tagCount[0]; i++) {
                            Reader.TAGINFO tfs = reader.new TAGINFO();
                            if (reader.a(tfs) != Reader.p_2.MT_OK_ERR)
                                break;
                            tagInfos.add(tfs);
                        }
                        // The listener is called even when the count is zero, and then gets an
                        // empty array.
                        if (listener != null) {
                            listener.onTagRead(toTagReadData(tagInfos));
                        }
                    }

                    try {
                        // Sets the 50 ms polling rate; an interrupt is only printed and does not
                        // end the loop.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
                Logger.error("SilionSerialReader", "Reader is null!");
            }
        }
    }

    /**
     * Filters the list with filterFrequencies, copies it into an int array and writes it with
     * MTR_PARAM_FREQUENCY_HOPTABLE (count in b, array in a); a non-OK status throws with the
     * status text. It does not save; setFreqHopTable and setRegion call saveSettings afterwards.
     */
    void doSetFreqHopTable(List<Integer> list) throws RfidReaderException {
        Logger.debug("SilionSerialReader", "doSetFreqHopTable()    list size = " + list.size());
        list = filterFrequencies(list);
        Logger.debug("SilionSerialReader", "doSetFreqHopTable()    list valid size = " + list.size());

        int[] rfFrequencyHopArray = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            rfFrequencyHopArray[i] = list.get(i);
        }
        Reader.i_2 PowerDbm = reader.new i_2();
        PowerDbm.b = rfFrequencyHopArray.length;
        PowerDbm.a = rfFrequencyHopArray;
        Reader.p_2 ret = reader.b(Reader.n_2.MTR_PARAM_FREQUENCY_HOPTABLE, PowerDbm);
        if (ret != Reader.p_2.MT_OK_ERR) {
            Logger.error("SilionSerialReader", "doSetFreqHopTable()    " + ret);
            throw new RfidReaderException(ret.toString());
        }
    }

    // 获取所有的国家代码
    @Override
    public Region[] getAllRegions() {
        // Builds a new array of 25 regions on each call, so callers may change it; the list
        // matches getSupportRegions.
        return new Region[]{
                Region.China,
                Region.NA,
                Region.Europe,
                Region.Algeria,
                Region.ANZ,
                Region.Bangladesh,
                Region.Brazil,
                Region.BruneiDarussalam,
                Region.Chile,
                Region.HongKong,
                Region.India,
                Region.Indonesia,
                Region.Israel,
                Region.Korea,
                Region.Malaysia,
                Region.Peru,
                Region.Russian,
                Region.Singapore,
                Region.SouthAfrica,
                Region.Taiwan,
                Region.Thailand,
                Region.VenezuelaRB,
                Region.Vietnam,
                Region.Morocco,
                Region.Japan,
        };
    }

    @Override
    public AntennaPower[] getAntennaPower() throws RfidReaderException {
        Reader.c_2 powerDbm;
        try {
            powerDbm = reader.new c_2();
            // A non-OK status is only logged; the holder is still converted, so the caller gets
            // whatever it holds. Exceptions from the call become RfidReaderException.
            Reader.p_2 ret = reader.a(Reader.n_2.MTR_PARAM_RF_ANTPOWER, powerDbm);
            if (ret != Reader.p_2.MT_OK_ERR) {
                Logger.error("SilionSerialReader", "getAntennaPower()    " + ret);
            }
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        }
        return fromReaderPowers(powerDbm);
    }

    @Override
    public int[] getEntireFreqHopTable(Region region) {
        // Reads no hardware: it takes the region's full table from RegionConfig and filters it
        // against that region.
        return filterFrequencies(region, RegionConfig.getFrequencyTable(region));
    }

    @Override
    public int[] getFreqHopTable() throws RfidReaderException {
        Reader.i_2 freqs = reader.new i_2();
        // A failed read returns an empty array instead of throwing.
        Reader.p_2 ret = reader.a(Reader.n_2.MTR_PARAM_FREQUENCY_HOPTABLE, freqs);
        if (ret != Reader.p_2.MT_OK_ERR) {
            Logger.error("SilionSerialReader", "getFreqHopTable()    " + ret);
            return new int[0];
        }
        // Only the first b entries of a are copied before filtering.
        int[] FreqArray = new int[freqs.b];
        System.arraycopy(freqs.a, 0, FreqArray, 0, freqs.b);
        return filterFrequencies(FreqArray);
    }

    @Override
    public String getHardwareVersion() throws RfidReaderException {
        try {
            Reader.q_2 hardVer = reader.new q_2();
            // The status is not checked; an exception is printed and the method returns an empty
            // string. getSoftwareVersion runs the same query and takes field b.
            reader.a(Reader.n_2.MTR_PARAM_READER_VERSION, hardVer);
            return hardVer.a;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public int getProfile() throws RfidReaderException {
        int[] profileId = new int[]{-1};
        Reader.p_2 ret = reader.a(Reader.n_2.MTR_PARAM_POTL_GEN2_TAGENCODING, profileId);
        if (ret != Reader.p_2.MT_OK_ERR) {
            Logger.error("SilionSerialReader", "getProfile()    " + ret);
        }
        // setProfile stores the id plus 0x10, so the low nibble is returned when any of bits 4 to
        // 7 is set: 0x12 gives 2, while 0x03 gives -1.
        return (profileId[0] & 0xF0) > 0 ? (profileId[0] & 0xF) : -1;
    }

    @Override
    public Region getRegion() throws RfidReaderException {
        // One-element out-array that the call fills with the device's region value.
        Reader.ReaderRegion[] region = new Reader.ReaderRegion[1];
        Reader.p_2 ret = reader.a(Reader.n_2.MTR_PARAM_FREQUENCY_REGION, region);
        if (ret != Reader.p_2.MT_OK_ERR) {
            Logger.error("SilionSerialReader", "getRegion()    " + ret);
            return Region.Unknown;
        }

        // correct region
        if (DeviceConfig.flags != -1 && DeviceConfig.flags < Region.values().length) {
            Region corectionRegion = Region.values()[DeviceConfig.flags];
            if (corectionRegion.getSilionSerialDevice() == region[0]) {
                return corectionRegion;
            }
        }
        return Region.fromSilionSerialDevice(region[0]);
    }

    @Override
    public Gen2.Session getSession() throws RfidReaderException {
        try {
            // The device reports the session as an index into Gen2.Session; setSession writes the
            // ordinal.
            int[] session = new int[]{-1};
            Reader.p_2 ret = reader.a(Reader.n_2.MTR_PARAM_POTL_GEN2_SESSION, session);
            if (ret == Reader.p_2.MT_OK_ERR) {
                // A value of 1 returns values()[1]. A failed read or an index past the end falls
                // through to values()[0].
                if (session[0] < Gen2.Session.values().length) {
                    return Gen2.Session.values()[session[0]];
                }
            } else {
                Logger.error("SilionSerialReader", "getSession()    " + ret);
            }
        } catch (Exception e) {
            // Any exception, including a bad array index, is rethrown as RfidReaderException with
            // its message.
            throw new RfidReaderException(e.getMessage());
        }
        return Gen2.Session.values()[0];
    }

    @Override
    public String getSoftwareVersion() throws RfidReaderException {
        try {
            Reader.q_2 softVer = reader.new q_2();
            // Runs the same version query as getHardwareVersion and returns the other string
            // field.
            reader.a(Reader.n_2.MTR_PARAM_READER_VERSION, softVer);
            return softVer.b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public Region[] getSupportRegions() {
        // Same 25 regions as getAllRegions, in the same order.
        return new Region[]{
                Region.China,
                Region.NA,
                Region.Europe,
                Region.Algeria,
                Region.ANZ,
                Region.Bangladesh,
                Region.Brazil,
                Region.BruneiDarussalam,
                Region.Chile,
                Region.HongKong,
                Region.India,
                Region.Indonesia,
                Region.Israel,
                Region.Korea,
                Region.Malaysia,
                Region.Peru,
                Region.Russian,
                Region.Singapore,
                Region.SouthAfrica,
                Region.Taiwan,
                Region.Thailand,
                Region.VenezuelaRB,
                Region.Vietnam,
                Region.Morocco,
                Region.Japan,
        };
    }

    @Override
    public float getTemperature() throws RfidReaderException {
        try {
            int[] temperature = new int[]{0};
            // The integer reading is widened to float. A non-OK status or an exception returns 0,
            // which looks the same as a real reading of 0.
            Reader.p_2 ret = reader.a(Reader.n_2.MTR_PARAM_RF_TEMPERATURE, temperature);
            if (ret == Reader.p_2.MT_OK_ERR)
                return temperature[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0f;
    }

    @Override
    public void killTag(String epc, String accessPassword) throws RfidReaderException {

    }

    @Override
    public void lockTag(String epc, Gen2.LockBank bank, Gen2.LockType type, String accessPassword) throws RfidReaderException {
        // A null or empty EPC returns without touching the reader.
        if (epc == null || epc.isEmpty()) {
            return;
        }
        // The result of setTagFilter is not checked here; the finally block clears the filter
        // either way.
        setTagFilter(toTagFilter(epc));

        try {
            Reader.l_2 lockObj = null;
            Reader.m_2 lockCmd1 = null;

            // Maps the bank to a lock object and the lock type to a command. An unknown bank
            // throws ReaderException, and the catch turns it into RfidReaderException with the
            // same message.
            if (bank == Gen2.LockBank.ACCESS_PASSWORD) {
                lockObj = Reader.l_2.LOCK_OBJECT_ACCESS_PASSWD;
                if (type == Gen2.LockType.UNLOCK) {
                    lockCmd1 = Reader.m_2.ACCESS_PASSWD_UNLOCK;
                } else if (type == Gen2.LockType.TEMPORARY_LOCK) {
                    lockCmd1 = Reader.m_2.ACCESS_PASSWD_LOCK;
                } else if (type == Gen2.LockType.PERMANENT_LOCK) {
                    lockCmd1 = Reader.m_2.ACCESS_PASSWD_PERM_LOCK;
                }
            } else if (bank == Gen2.LockBank.KILL_PASSWORD) {
                lockObj = Reader.l_2.LOCK_OBJECT_KILL_PASSWORD;
                if (type == Gen2.LockType.UNLOCK) {
                    lockCmd1 = Reader.m_2.KILL_PASSWORD_UNLOCK;
                } else if (type == Gen2.LockType.TEMPORARY_LOCK) {
                    lockCmd1 = Reader.m_2.KILL_PASSWORD_LOCK;
                } else if (type == Gen2.LockType.PERMANENT_LOCK) {
                    lockCmd1 = Reader.m_2.KILL_PASSWORD_PERM_LOCK;
                }
            } else if (bank == Gen2.LockBank.EPC) {
                lockObj = Reader.l_2.LOCK_OBJECT_BANK1;
                if (type == Gen2.LockType.UNLOCK) {
                    lockCmd1 = Reader.m_2.BANK1_UNLOCK;
                } else if (type == Gen2.LockType.TEMPORARY_LOCK) {
                    lockCmd1 = Reader.m_2.BANK1_LOCK;
                } else if (type == Gen2.LockType.PERMANENT_LOCK) {
                    lockCmd1 = Reader.m_2.BANK1_PERM_LOCK;
                }
            } else if (bank == Gen2.LockBank.TID) {
                lockObj = Reader.l_2.LOCK_OBJECT_BANK2;
                if (type == Gen2.LockType.UNLOCK) {
                    lockCmd1 = Reader.m_2.BANK2_UNLOCK;
                } else if (type == Gen2.LockType.TEMPORARY_LOCK) {
                    lockCmd1 = Reader.m_2.BANK2_LOCK;
                } else if (type == Gen2.LockType.PERMANENT_LOCK) {
                    lockCmd1 = Reader.m_2.BANK2_PERM_LOCK;
                }
            } else if (bank == Gen2.LockBank.USER) {
                lockObj = Reader.l_2.LOCK_OBJECT_BANK3;
                if (type == Gen2.LockType.UNLOCK) {
                    lockCmd1 = Reader.m_2.BANK3_UNLOCK;
                } else if (type == Gen2.LockType.TEMPORARY_LOCK) {
                    lockCmd1 = Reader.m_2.BANK3_LOCK;
                } else if (type == Gen2.LockType.PERMANENT_LOCK) {
                    lockCmd1 = Reader.m_2.BANK3_PERM_LOCK;
                }
            } else {
                throw new ReaderException("Wrong Bank");
            }


            // If type matched none of the three cases, lockCmd1 is still null and value() throws
            // at the call below; the catch then wraps that exception.
            byte lockAction = (byte) lockObj.value();

            // check password
            byte[] pwd;
            // A null password becomes four zero bytes; otherwise it is decoded from hex, and an
            // odd length is padded by hexToBytes.
            if (accessPassword == null) {
                pwd = new byte[4];
            } else {
                pwd = hexToBytes(accessPassword);
            }

            Reader.p_2 ret = reader.a(1, lockAction, (short) lockCmd1.value(), pwd, (short) 1000);

            // This exception is thrown inside the try, so the catch wraps it again with the same
            // message.
            if (ret != Reader.p_2.MT_OK_ERR) {
                throw new RfidReaderException(ret.toString());
            }
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        } finally {
            // Resets the filter parameter even when the lock fails.
            clearTagFilter();
        }
    }

    @Override
    public boolean read() {
        // Turns on every metadata option and asks for no extra bank data, so no embedded-data plan
        // is set.
        TagReadOption option = new TagReadOption();
        option.setReadCount(true);
        option.setRssi(true);
        option.setAntennaId(true);
        option.setFrequency(true);
        option.setTimestamp(true);
        option.setProtocol(true);
        option.setData(true);
        return read(TagAdditionData.NONE, option);
    }

    @Override
    public void removeOnTagReadListener(OnTagReadListener listener) {
        // Compares by identity, so passing any other listener leaves the current one in place.
        if (listener == this.listener) {
            this.listener = null;
        }
    }

    @Override
    public boolean read(TagAdditionData additionData) {
        return false;
    }

    @Override
    public String readTagData(String epc, int bank, int start, int length, String accessPsw) throws RfidReaderException {
        // Returns null for a missing EPC instead of throwing.
        if (epc == null || epc.isEmpty()) {
            return null;
        }

        Reader.u_2 filter = toTagFilter(epc);
        // Unlike lockTag and writeTagData, a filter failure here throws before any read is
        // attempted.
        if (!setTagFilter(filter)) {
            Logger.error("SilionSerialReader", "Failed to set Filter before reading tag data!");
            throw new RfidReaderException("Failed to set Filter before reading tag data!");
        }

        try {
            // length counts words and the buffer holds two bytes per word, so length 6 gives a
            // 12-byte buffer that the call fills in place.
            int datalen = length * 2;
            byte[] data = new byte[datalen];

            // A null password stays null here, while lockTag and writeTagData send four zero
            // bytes.
            byte[] pwd = null;
            if (accessPsw != null) {
                pwd = hexToBytes(accessPsw);
            }

            // The do-while runs while --retryCount stays above zero, which gives at most 4
            // attempts (counts 4, 3, 2, 1).
            int retryCount = 4;
            Reader.p_2 ret = Reader.p_2.MT_OK_ERR;
            do {
                // random back-off of up to 100 ms before each attempt
                int random = (int) (new SecureRandom().nextDouble() * 100);
                try {
                    Thread.sleep(random);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The filter is applied again before every attempt, and its result is not checked.
                setTagFilter(filter);
                ret = reader.a(1, (char) bank, start, length, data, pwd, (short) 50);
                Logger.info("SilionSerialReader", "readTagData trycount=" + retryCount +" Random=" + random);
            } while (--retryCount > 0 && ret != Reader.p_2.MT_OK_ERR);

            // Returns the whole buffer as lowercase hex, so 12 bytes become 24 characters.
            if (ret == Reader.p_2.MT_OK_ERR) {
                return bytesToHex(data);
            } else {
                Logger.error("SilionSerialReader", "readTagData()    " + ret);
                throw new RfidReaderException(ret.toString());
            }
        } finally {
            clearTagFilter();
        }
    }

    @Override
    public boolean read(TagAdditionData additionData, TagReadOption options) {
        // makeReadPlan returns null for NONE, and setReadPlan turns that into a zero-length
        // embedded read.
        return readWithPlan(makeReadPlan(additionData), options);
    }

    @Override
    public boolean read(TagReadOption options) {
        return read(TagAdditionData.NONE, options);
    }

    @Override
    public boolean readWithMaskEPC(String maskEPC, int epcMemStartPos) {
        return false;
    }

    @Override
    public boolean readWithMaskEPC(String maskEPC, int epcMemStartPos, TagAdditionData additionData) {
        return false;
    }

    @Override
    public void release() {
        // Order: stop the loop, quit the thread, call reader.c(), then null the field, which also
        // ends the loop's while condition. Later calls that use reader throw, except
        // clearTagFilter.
        stopReadLoop();
        handlerThread.quit();
        handler.removeCallbacks(null);
        reader.c();
        reader = null;
    }

    @Override
    public void removeTagReadListener(final ReadTagListener listener) {

    }

    @Override
    public void setAntennaPower(AntennaPower[] powers) throws RfidReaderException {
        try {
            // A non-OK status is only logged; exceptions, including any from toReaderPowers,
            // become RfidReaderException.
            Reader.p_2 ret = reader.b(Reader.n_2.MTR_PARAM_RF_ANTPOWER, toReaderPowers(powers));
            if (ret != Reader.p_2.MT_OK_ERR) {
                Logger.error("SilionSerialReader", "setAntennaPower()    " + ret);
            }
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        }
    }

    @Override
    public void setFreqHopTable(List<Integer> list) throws RfidReaderException {
        // Settings are saved only if the hardware write did not throw; saveSettings filters the
        // list again before storing it.
        doSetFreqHopTable(list);
        saveSettings(list);
    }

    @Override
    public void setLocateEPC(String epc) {

    }

    @Override
    public void setOnTagReadListener(OnTagReadListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProfile(int profileId) throws RfidReaderException {
        // Adds 0x10, so profile 2 is written as 0x12, which getProfile decodes back to 2. A
        // failure is only logged.
        int[] profile = new int[]{profileId + 0x10};
        Reader.p_2 ret = reader.b(Reader.n_2.MTR_PARAM_POTL_GEN2_TAGENCODING, profile);
        Logger.info("SilionSerialReader", "setProfile profileId=" + profileId + " ret=" + ret);
        if (ret != Reader.p_2.MT_OK_ERR) {
            Logger.error("SilionSerialReader", "setProfile()    " + ret);
        }
    }

    @Override
    public boolean setQ(int q) {
        int[] qValue = new int[]{q};
        Reader.p_2 setQTag = reader.b(Reader.n_2.MTR_PARAM_POTL_GEN2_Q, qValue);
        Logger.info("SilionSerialReader", "setQ q=" + q + " ret=" + setQTag);
        // Returns true only when the status is MT_OK_ERR.
        if (setQTag.equals(Reader.p_2.MT_OK_ERR)) {
            return true;
        }
        return false;
    }

    @Override
    public void setRegion(Region region) throws RfidReaderException {
        Logger.debug("SilionSerialReader", "setRegion(" + region + ")");
        // If the hardware region write fails, this throws before anything else changes, so flags
        // and saved settings keep their earlier values.
        setRegionInternal(region);
        DeviceConfig.flags = Region.indexOf(region);

        // Takes the region's full filtered table, not the table currently on the device.
        int[] freList = getEntireFreqHopTable(region);
        List<Integer> list = new ArrayList<>();
        for (int f : freList) {
            list.add(f);
        }

        // For NA, Europe and China the hop table is not written to the device, but the list is
        // still saved below.
        if (region != Region.NA && region != Region.Europe && region != Region.China) {
            doSetFreqHopTable(list);
        }
        saveSettings(list);
    }

    @Override
    public void setSession(Gen2.Session session) throws RfidReaderException {
        try {
            // Writes the enum ordinal, which getSession maps back with values()[index].
            int[] sess = new int[]{session.ordinal()};
            Reader.p_2 ret = reader.b(Reader.n_2.MTR_PARAM_POTL_GEN2_SESSION, sess);
            Logger.info("SilionSerialReader", "setSession s=" + session + " ret=" + ret);
            if (ret != Reader.p_2.MT_OK_ERR) {
                Logger.error("SilionSerialReader", "setSession()    " + ret);
            }
        } catch (Exception e) {
            throw new RfidReaderException(e.getMessage());
        }
    }

    @Override
    public boolean setTarget(int target) {
        int[] targetValue = new int[]{target};
        // Same pattern as setQ, with the Gen2 target parameter.
        Reader.p_2 setQTag = reader.b(Reader.n_2.MTR_PARAM_POTL_GEN2_TARGET, targetValue);
        Logger.info("SilionSerialReader", "setTarget target=" + target + " ret=" + setQTag);
        if (setQTag.equals(Reader.p_2.MT_OK_ERR)) {
            return true;
        }
        return false;
    }

    @Override
    public void setTagReadListener(final ReadTagListener tagListener) {

    }

    @Override
    public boolean stopRead() {
        // Clears the loop flag before calling reader.b(), and does not wait for the thread to end.
        stopReadLoop();
        reader.b();
        return false;
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData additionData, int timeout) {
        // Blocks for at most timeout, passed as a short, and returns the tags collected, or an
        // empty array.
        return readTagsWithPlan(makeReadPlan(additionData), timeout);
    }

    @Override
    public TagReadData[] syncRead(int timeout) {
        return syncRead(TagAdditionData.NONE, timeout);
    }

    @Override
    public void writeTagData(String epc, int bank, int start, String data, String accessPsw) throws RfidReaderException {
        // Missing EPC or data returns silently without writing.
        if (epc == null || epc.isEmpty()) {
            return;
        }

        if (data == null || data.isEmpty()) {
            return;
        }

        Reader.p_2 ret = Reader.p_2.MT_OK_ERR;

        // The filter result is not checked here; the finally block clears it.
        setTagFilter(toTagFilter(epc));

        try {
            // Data is decoded from hex and its byte count is passed as the length: "ABC" is padded
            // to "ABC0" and sends 2 bytes.
            byte[] edata = hexToBytes(data);
            byte[] pwd;
            if (accessPsw == null) {
                pwd = new byte[4];
            } else {
                pwd = hexToBytes(accessPsw);
            }

            // At most 4 attempts back to back, with no random delay as in readTagData.
            int retryCount = 4;
            do {
                ret = reader.a(1, (char) bank, start, edata, edata.length, pwd, (short) 1000);
            } while (--retryCount > 0 && ret != Reader.p_2.MT_OK_ERR);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RfidReaderException(e.getMessage());
        } finally {
            // The filter is cleared before the final status is checked below.
            clearTagFilter();
        }

        // Only the status of the last attempt decides whether this throws.
        if (ret != Reader.p_2.MT_OK_ERR) {
            Logger.error("SilionSerialReader", "writeTagData()    " + ret);
            throw new RfidReaderException(ret.toString());
        }
    }

    @Override
    public String getLocateEPC() {
        return null;
    }

    @Override
    public void setRegion(String region) throws RfidReaderException {
        // Looks the name up with Region.get and then runs the full setRegion sequence.
        setRegion(Region.get(region));
    }

    /**
     * Sets the embedded-data plan first, because the start call uses whatever plan the reader
     * holds. The poll thread starts only when the start call returns MT_OK_ERR.
     */
    private boolean readWithPlan(CommandParams plan, TagReadOption option) {
        setReadPlan(plan);
        int[] antcnt = new int[]{1};
        Reader.p_2 ret = reader.a(antcnt, 1, option.applyToSilion());
        Logger.info("SilionSerialReader", "read()    opt is: " + option.applyToSilion() + "    ret is: " + ret.toString());
        if (ret != Reader.p_2.MT_OK_ERR) {
            Logger.error("SilionSerialReader", "read()    " + ret);
            return false;
        }
        startReadLoop();
        return true;
    }

    /**
     * Word address and word count per bank: EPC starts at word 2 for 6 words, TID at word 0 for 6,
     * USER at word 0 for 32, and RESERVED at word 2 for 2. NONE leaves bank null and returns null,
     * which setReadPlan turns into a zero length.
     */
    private CommandParams makeReadPlan(TagAdditionData type) {
        Logger.debug("SilionSerialReader", "makeReadPlan()    dataType = " + type);

        int address = 0;
        int len = 0;
        com.norrilin.Gen2.MemBankE bank = null;
        switch (type) {
            case EPC_BANK:
                bank = com.norrilin.Gen2.MemBankE.EPC;
                address = 2;
                len = 6;
                break;
            case TID_BANK:
                bank = com.norrilin.Gen2.MemBankE.TID;
                address = 0;
                len = 6;
                break;
            case USER_BANK:
                bank = com.norrilin.Gen2.MemBankE.USER;
                address = 0;
                len = 32;
                break;
            case RESERVED_BANK:
                bank = com.norrilin.Gen2.MemBankE.RESERVED;
                address = 2;
                len = 2;
                break;
        }
        if (bank != null) {
            int[] antParam = new int[]{1};
            // The word count is doubled before it is narrowed to a byte: 6 becomes 12 and 32
            // becomes 64, both within byte range.
            com.norrilin.Gen2.ReadData rd = new com.norrilin.Gen2.ReadData(bank, address, (byte) (len * 2));
            // setReadPlan later reads this plan's getFilter() back as a ReadData.
            return new CommandParams(antParam, Protocol.Gen2, null, rd, 10);
        } else {
            return null;
        }
    }

    @Override
    void setFrequenciesInternal(List<Integer> list, boolean save) throws RfidReaderException {
        Logger.debug("SilionSerialReader", "doSetFreqHopTable()    list size = " + list.size());
        // The filtered list is kept apart from the input so the two sizes can be compared: 10
        // frequencies with 2 dropped gives 8, which differs from 10 and triggers a save.
        List<Integer> validList = filterFrequencies(list);
        Logger.debug("SilionSerialReader", "doSetFreqHopTable()    list valid size = " + validList.size());

        int[] rfFrequencyHopArray = new int[validList.size()];
        for (int i = 0; i < validList.size(); i++) {
            rfFrequencyHopArray[i] = validList.get(i);
        }
        Reader.i_2 PowerDbm = reader.new i_2();
        PowerDbm.b = rfFrequencyHopArray.length;
        PowerDbm.a = rfFrequencyHopArray;
        Reader.p_2 ret = reader.b(Reader.n_2.MTR_PARAM_FREQUENCY_HOPTABLE, PowerDbm);
        if (ret != Reader.p_2.MT_OK_ERR) {
            Logger.error("SilionSerialReader", "doSetFreqHopTable()    " + ret);
            throw new RfidReaderException(ret.toString());
        }

        // save only when some frequencies were filtered out
        if (save && validList.size() != list.size()) {
            saveSettings(validList);
        }
    }

    /**
     * Stores three keys. "__reader" gets the SILION model ordinal, "__freqs" the filtered
     * frequencies joined by commas (915 and 916 become "915,916"), and "__regionId" the current
     * DeviceConfig.flags.
     */
    private void saveSettings(List<Integer> list) {
        Context context = contextRef4.get();
        List<Integer> filteredList = filterFrequencies(list);
        if (context != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < filteredList.size(); i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(filteredList.get(i));
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("__reader", ReaderModel.SILION.ordinal());
            editor.putString("__freqs", sb.toString());
            editor.putInt("__regionId", DeviceConfig.flags);
            // commit writes synchronously, so the values are stored before this returns.
            editor.commit();
        }
    }

    /**
     * A null holder or a zero count a gives an empty array. Each entry's b and c go to
     * AntennaPower in the same order that toReaderPowers fills them, and the index is the array
     * position i.
     */
    private AntennaPower[] fromReaderPowers(Reader.c_2 readerPowers) {
        if (readerPowers == null || readerPowers.a == 0) {
            return new AntennaPower[0];
        }

        AntennaPower[] powers = new AntennaPower[readerPowers.a];
        for (int i = 0; i < readerPowers.a; i++) {
            powers[i] = new AntennaPower(i,
                    readerPowers.b[i].b,
                    readerPowers.b[i].c);
        }
        return powers;
    }

    /**
     * A null or empty input returns a fresh holder with its count left untouched. Each entry is
     * numbered i + 1, and both powers are narrowed to short.
     */
    private Reader.c_2 toReaderPowers(AntennaPower[] antennaPowers) {
        Reader.c_2 readerPowers = reader.new c_2();
        if (antennaPowers != null && antennaPowers.length != 0) {
            readerPowers.a = antennaPowers.length;
            for (int i = 0; i < antennaPowers.length; i++) {
                Reader.b_2 powerObj = reader.new b_2();
                powerObj.a = i + 1;
                powerObj.b = (short) antennaPowers[i].readPower;
                powerObj.c = (short) antennaPowers[i].writePower;
                readerPowers.b[i] = powerObj;
            }
        }
        return readerPowers;
    }

    /**
     * Same fetch pattern as ReadLoop, except entries come from reader.b. It stops at the first
     * failed fetch, and a failed read returns an empty array.
     */
    private TagReadData[] readTagsWithPlan(CommandParams plan, int timeout) {
        setReadPlan(plan);
        int[] tagCount = new int[]{0};
        int[] antcnt = new int[]{1};
        Reader.p_2 ret = reader.a(antcnt, 1, (short) timeout, tagCount);
        Logger.info("SilionSerialReader", "syncRead()    ret is: " + ret.toString());
        if (ret == Reader.p_2.MT_OK_ERR) {
            List<Reader.TAGINFO> tagInfos = new ArrayList<>();
            for (int i = 0; i < tagCount[0]; i++) {
                Reader.TAGINFO tfs = reader.new TAGINFO();
                if (reader.b(tfs) != Reader.p_2.MT_OK_ERR) {
                    break;
                }
                tagInfos.add(tfs);
            }
            return toTagReadData(tagInfos);
        }
        return new TagReadData[0];
    }

    @Override
    void setRegionInternal(Region region) throws RfidReaderException {
        Logger.debug("SilionSerialReader", "doSetRegion(" + region + ")");
        // The device value comes from getSilionSerialDevice on the region.
        Reader.p_2 ret = reader.b(Reader.n_2.MTR_PARAM_FREQUENCY_REGION, region.getSilionSerialDevice());
        if (ret != Reader.p_2.MT_OK_ERR) {
            Logger.error("SilionSerialReader", "setRegion()    " + ret);
            throw new RfidReaderException(ret.toString());
        }
        // flags is updated only after the device accepts the region, so getRegion's correction
        // always refers to a region the device took.
        DeviceConfig.flags = Region.indexOf(region);
    }

    private void setReadPlan(CommandParams plan) {
        Reader.g_2 setting = reader.new g_2();
        // A null plan sets only the length to 0 and leaves the other fields at their defaults.
        if(plan == null){
            setting.c = 0;
        }else {
            com.norrilin.Gen2.ReadData data = (com.norrilin.Gen2.ReadData)plan.getFilter();
            setting.d = null;
            // The bank is sent as its MemBankE ordinal, along with the word address and the length
            // stored in ReadData.
            setting.a = data.Bank.ordinal();
            setting.b = data.WordAddress;
            setting.c = data.Len;
        }
        try {
            // Failures here are only logged or printed, so the read that follows still runs.
            Reader.p_2 ret = reader.b(Reader.n_2.MTR_PARAM_TAG_EMBEDEDDATA, setting);
            if (ret != Reader.p_2.MT_OK_ERR) {
                Logger.error("SilionSerialReader", "setReadPlan()    " + ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearTagFilter(){
        // The null check lets the finally blocks in tag access run without throwing after release
        // has cleared reader.
        if(reader == null)
            return;
        reader.b(Reader.n_2.MTR_PARAM_TAG_FILTER, null);
    }

    private boolean setTagFilter(Reader.u_2 filter){
        // Reports failure as false rather than throwing. readTagData checks its first call;
        // lockTag and writeTagData ignore the result.
        Reader.p_2 ret = reader.b(Reader.n_2.MTR_PARAM_TAG_FILTER, filter);
        if(ret != Reader.p_2.MT_OK_ERR){
            Logger.error("SilionSerialReader", "Failed to set filter while reading tag data: " + ret);
            return false;
        }
        return true;
    }

    /**
     * The EPC's bytes go in d and their count times 8 in c, so "3000ABCD" gives 4 bytes and 32.
     * The EPC bank ordinal goes in a, and b is fixed at 32.
     */
    private Reader.u_2 toTagFilter(String epc) throws RfidReaderException {
        byte[] epcBytes = hexToBytes(epc);
        Reader.u_2 filter = reader.new u_2();
        filter.d = epcBytes;
        filter.c = epcBytes.length * 8;
        filter.a = com.norrilin.Gen2.MemBankE.EPC.ordinal();
        filter.b = 32;
        return filter;
    }

    /**
     * Builds one TagReadData per TAGINFO, in list order; an empty list gives an empty array.
     */
    private TagReadData[] toTagReadData(List<Reader.TAGINFO> list) {
        TagReadData[] ret = new TagReadData[list.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new TagReadData(list.get(i));
        }
        return ret;
    }

    /**
     * An odd length is padded on the right, so "ABC" becomes {0xAB, 0xC0}, and an empty string
     * gives zero bytes. Any pair that does not parse as hex throws "Hex string format error!".
     */
    private static byte[] hexToBytes(String hexString) throws RfidReaderException {
        if (hexString.length() % 2 != 0) {
            hexString += "0";
        }
        byte[] ret = new byte[hexString.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            try {
                ret[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16);
            } catch (Exception e) {
                throw new RfidReaderException("Hex string format error!");
            }
        }
        return ret;
    }

    /**
     * Lowercase with zero padding, so {0x0A, 0xFF} becomes "0aff"; masking with 0xFF keeps
     * negative bytes from turning into "ffffff.." strings.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            int i = b & 0xFF;
            if (i < 0x10) {
                buf.append("0");
            }
            buf.append(Integer.toHexString(i));
        }
        return buf.toString();
    }

}
