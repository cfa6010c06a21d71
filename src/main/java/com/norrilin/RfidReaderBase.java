/*
 * Creates and drives RFID readers over a ReaderChannel: createReader detects or assumes the
 * hardware from the channel's communication mode, maps mainboard, module and requested antenna
 * count to an AntennaLayout, and hands that layout to connect, which builds and initializes the
 * concrete reader. connect also attaches two static forwarders to the reader's EventDispatcher, so
 * tag batches and callback objects fan out to the shared tagListeners and objectListeners sets.
 * Parameters live in a per-instance map keyed by lower-cased name, with optional converters
 * applied on set and get and retry wrappers around both. The channel, reader name and layout are
 * static, so every instance shares the values left by the latest successful createReader or
 * connect.
 */
package com.norrilin;

import com.miderix.api.cls.TagReader;
import com.drarilor.inf.ReaderChannel;
import com.drarilor.inf.ReaderFault;
import com.drarilor.inf.WorkMode2;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import app.rfid.command.RfidCommands;
import scanner.UsbReader;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * readTags, the tag memory and tag option methods, startFirmwareUpdate and the two tryCommand
 * methods are thin wrappers over the abstract protected hooks that subclasses implement.
 */
public abstract class RfidReaderBase {

    /**
     * Created by the first defineParameter call and set back to null by clearParameters; keys are
     * lower-cased names, and setParameter and getParameter need the map to be non-null.
     */
    Map<String, ParameterEntry> parameters;
    /**
     * Detection result from createReader, with settings holding the chosen layout; it is also
     * stored on the channel under commHardware.
     */
    ModuleDetector.ReaderInfo hardwareInfo;
    /**
     * Requested antenna count, set by createReader to the module type's ordinal plus one.
     */
    int antennaCount;

    /**
     * Each limiter gets one Calendar slot per allowed event over its window: 3 slots for 60
     * seconds here, 2 for 3600 seconds next, and 10 for 60 seconds in the burst limiter.
     */
    RateLimiter minuteRateLimiter = new RateLimiter(3, 60);
    RateLimiter hourRateLimiter = new RateLimiter(2, 60 * 60);
    RateLimiter burstRateLimiter = new RateLimiter(10, 60);
    /**
     * Set by connect only after initialize succeeds, so a failed connect leaves the previous
     * reader's port name and layout in place.
     */
    static String readerName;
    static AntennaLayout antennaLayout;
    /**
     * Assigned by createReader only after connect returns, so getTransport, startFirmwareUpdate
     * and sendHandshake see the channel of the most recently created reader and need createReader
     * to have completed once.
     */
    private static ReaderChannel transport;
    /**
     * Insertion-ordered sets with synchronized add and remove; adding an equal listener twice
     * keeps one entry, so it is notified once.
     */
    protected static Set<TagBatchListener> tagListeners = Collections.synchronizedSet(new LinkedHashSet<TagBatchListener>());
    protected static Set<ObjectListener> objectListeners = Collections.synchronizedSet(new LinkedHashSet<ObjectListener>());

    /**
     * Registered by connect on each reader's dispatcher, so tag events from any connected reader
     * reach the shared tagListeners.
     */
    static SourceEventListener from = new SourceEventListener() {
        @Override
        public void handleEvent(SourceEvent se) {
            // Only events whose source has the exact class TagReadRecord[] are forwarded; any
            // other source is dropped without notice.
            if (se.getSource().getClass() == TagReadRecord[].class) {
                notifyTagListeners((TagReadRecord[]) se.getSource());
            }
        }
    };
    /**
     * Also registered by connect; it passes every callback object unchanged to objectListeners.
     */
    static ObjectListener objectEventForwarder = new ObjectListener() {
        @Override
        public void onEvent(Object Data) {
            notifyObjectListeners(Data);
        }
    };

    /**
     * Called once by connect with the chosen layout and channel, before the event forwarders are
     * attached.
     */
    protected abstract void initialize(AntennaLayout antennaLayout, ReaderChannel channel) throws ReaderException;

    abstract protected TagReadRecord[] doReadTags(long timeout) throws ReaderException;

    /**
     * Hook behind tryCommand, which turns its failure into an error code instead of an exception;
     * setWorkMode below plays the same role for tryCommandWithCode.
     */
    abstract protected void stopReading() throws ReaderException;

    abstract protected void setWorkMode(int commandOn) throws ReaderException;

    /**
     * connect calls this before rethrowing an initialization failure, except when that failure is
     * a ReaderFault.
     */
    abstract public void close();

    /**
     * A null default skips the type check, while a non-null one must be an instance of type or
     * IllegalArgumentException is thrown before anything is stored; names that differ only in case
     * share one key, and the later call replaces the earlier entry.
     */
    void defineParameter(String name, Class type, Object defaultValue, boolean writable, ParameterConverter converter) {
        if (defaultValue != null && !type.isInstance(defaultValue)) {
            throw new IllegalArgumentException("Wrong type for parameter initial value");
        }

        ParameterEntry entry = new ParameterEntry(name, type, defaultValue, writable, converter);

        if (parameters == null) {
            parameters = new HashMap<String, ParameterEntry>();
        }
        parameters.put(name.toLowerCase(), entry);

    }

    /**
     * Retries setParameter once after a ReaderException; any other exception propagates at once.
     */
    public void setParameterWithRetry(String key, Object value) throws ReaderException {
        int retryCount = 0;

        // At most two attempts are made.
        while (true) {

            try {
                setParameter(key, value);
                return;
            } catch (ReaderException readerException) {
                if (retryCount + 1 > 2) {
                    throw readerException;
                }

                // Stepping by 2 makes the next failure's check 2 + 1 = 3 > 2, so the first
                // exception is swallowed and the second one is rethrown.
                retryCount += 2;
            }
        }
    }

    /**
     * Same scheme around getParameter: one retry after a ReaderException, then the second
     * exception propagates.
     */
    public Object getParameterWithRetry(String key) throws ReaderException {
        int retryCount = 0;

        // At most two attempts are made.
        while (true) {

            try {
                return getParameter(key);
            } catch (ReaderException readerException) {
                if (retryCount + 1 > 2) {
                    throw readerException;
                }

                retryCount += 2;
            }
        }
    }

    /**
     * Checks run in order: unknown name, then read-only, then type, and a null value passes the
     * type check. When a converter is present, entry.value keeps the encoded form rather than the
     * caller's object.
     */
    protected void setParameter(String key, Object value) throws ReaderException {

        ParameterEntry entry = parameters.get(key.toLowerCase());

        if (entry == null) {
            throw new ReaderException("No parameter named '" + key + "'.");
        }

        if (!entry.writable) {
            throw new ReaderException("Parameter '" + key + "' is read-only.");
        }

        if ((value != null) && !entry.valueType.isInstance(value)) {
            throw new ReaderException("Wrong type " + value.getClass().getName() + " for parameter '" + key + "'.");
        }

        ParameterConverter converter = entry.converter;
        // If encode throws, the assignment never happens and the previous value stays.
        entry.value = (converter != null) ? converter.encode(value) : value;
    }

    /**
     * Read-only entries can still be read here; only an unknown name throws.
     */
    protected Object getParameter(String key) throws ReaderException {
        ParameterEntry entry = parameters.get(key.toLowerCase());
        if (entry == null) {
            throw new ReaderException("No parameter named '" + key + "'.");
        }

        ParameterConverter converter = entry.converter;
        if (converter != null) {
            entry.value = converter.decode(entry.value);
        }
        return entry.value;
    }

    /**
     * After this call, setParameter and getParameter cannot be used until defineParameter runs
     * again.
     */
    void clearParameters() {
        parameters = null;
    }

    /**
     * Detects or assumes the hardware according to commMode, copies the GPIO antenna options onto
     * the result, picks an AntennaLayout from mainboard, module and the ordinal of antennas, then
     * connects. Unsupported combinations throw ReaderErrorInfoException before any reader is
     * created.
     */
    public static RfidReaderBase createReader(ReaderModuleType antennas, ReaderChannel channel) throws ReaderException {

        // Interim settings value for the Init and Update paths; every accepted branch below
        // overwrites the layout.
        AntennaLayout layout = AntennaLayout.M5E_NA7_ONEANTS;
        String connection = channel.getPortName();

        ModuleDetector.ReaderInfo readerInfo = new ModuleDetector.ReaderInfo();

        // The channel must carry commMode as an Integer. Init skips detection and treats the board
        // as serial, with the module taken from commModule; Update runs the quick detection; any
        // other mode runs full detection.
        if (((Integer) channel.getParam(ReaderPaths.commMode)).intValue() == WorkMode2.Init.value()) {
            readerInfo.mainboard = ModuleDetector.MainboardType.MAINBOARD_SERIAL;
            readerInfo.settings = layout;
            readerInfo.module = ((ModuleDetector.ModuleType) channel.getParam(ReaderPaths.commModule));
        } else if (((Integer) channel.getParam(ReaderPaths.commMode)).intValue() == WorkMode2.Update.value()) {
            readerInfo = ModuleDetector.detectModuleQuick(channel);
            readerInfo.settings = layout;
        } else {
            readerInfo = ModuleDetector.detectModule(channel);
        }

        // Defaults for when the channel lacks the GPIO parameters: control off and a value of 0.
        // When present, the parameters must be a Boolean and an Integer.
        readerInfo.enabled = false;
        readerInfo.timeout = 0;

        if (channel.getParam(ReaderPaths.commIsGpioCtrAnt) != null) {
            readerInfo.enabled = ((Boolean) channel.getParam(ReaderPaths.commIsGpioCtrAnt)).booleanValue();
        }

        if (channel.getParam(ReaderPaths.commGpioCtrAnts) != null) {
            readerInfo.timeout = ((Integer) channel.getParam(ReaderPaths.commGpioCtrAnts)).intValue();
        }

        // The channel receives the info before layout selection, so it already carries it when the
        // selection below throws; settings is set to the final layout only after connect.
        channel.setParam(ReaderPaths.commHardware, readerInfo);

        // Picks the antenna layout from the mainboard, the module and the requested antenna count.
        ModuleDetector.ModuleType module;
        // WIFI and ARM7 boards share the A7 layouts. For example, M5E with ordinal 0 or 1 (1 or 2
        // antennas) gives M5E_A7_TWOANTS, ordinal 3 gives M5E_A7_FOURANTS, and ordinal 2 (3
        // antennas) is rejected.
        if (readerInfo.mainboard == ModuleDetector.MainboardType.MAINBOARD_WIFI
                || readerInfo.mainboard == ModuleDetector.MainboardType.MAINBOARD_ARM7) {

            module = readerInfo.module;

            if (module == ModuleDetector.ModuleType.MODOULE_M5E) {
                // The antenna count is the enum position plus one. For example, ordinal 3 gives 4
                // antennas, so reordering ReaderModuleType changes every mapping below.
                if (antennas.ordinal() + 1 == 2 || antennas.ordinal() + 1 == 1) {
                    layout = AntennaLayout.M5E_A7_TWOANTS;
                } else if (antennas.ordinal() + 1 == 4) {
                    layout = AntennaLayout.M5E_A7_FOURANTS;
                } else {
                    throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "Error params");
                }
            } else if (module == ModuleDetector.ModuleType.MODOULE_M6E) {
                // M6E accepts 1 or 4 antennas, and both map to the four-antenna layout.
                if (antennas.ordinal() + 1 == 4 || antennas.ordinal() + 1 == 1) {
                    layout = AntennaLayout.M6E_A7_FOURANTS;
                } else {
                    throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "Error params");
                }
            } else {
                throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "Error params");
            }
        } else if (readerInfo.mainboard == ModuleDetector.MainboardType.MAINBOARD_SERIAL) {

            // Serial boards use the NA7 layouts for M5E and the SLR modules but share
            // M6E_A7_FOURANTS with the A7 boards; unlike on those boards, an M5E here also accepts
            // 3 antennas, giving M5E_NA7_THREEANTS.
            module = readerInfo.module;

            if (module == ModuleDetector.ModuleType.MODOULE_M5E) {
                if (antennas.ordinal() + 1 == 2 || antennas.ordinal() + 1 == 1) {
                    layout = AntennaLayout.M5E_NA7_TWOANTS;
                } else if (antennas.ordinal() + 1 == 4) {
                    layout = AntennaLayout.M5E_NA7_FOURANTS;
                } else if (antennas.ordinal() + 1 == 3) {
                    layout = AntennaLayout.M5E_NA7_THREEANTS;
                } else {
                    throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "Error params");
                }
            } else if (module == ModuleDetector.ModuleType.MODOULE_M6E) {

                if (antennas.ordinal() + 1 == 4 || antennas.ordinal() + 1 == 1) {
                    layout = AntennaLayout.M6E_A7_FOURANTS;
                } else {
                    throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "Error params");
                }
            } else if (module == ModuleDetector.ModuleType.MODOULE_M5E_C) {

                // This module and the two R902 modules below accept only ordinal 0, a single
                // antenna.
                if (antennas.ordinal() + 1 == 1) {
                    layout = AntennaLayout.M5E_NA7_ONEANTS;
                } else {
                    throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "Error params");
                }
            } else if (module == ModuleDetector.ModuleType.MODOULE_R902_M1S) {
                if (antennas.ordinal() + 1 == 1) {
                    layout = AntennaLayout.MT100_ONEANTS;
                } else {
                    throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "Error params");
                }
            } else if (module == ModuleDetector.ModuleType.MODOULE_R902_M2S) {
                // The single accepted count still maps to MT200_TWOANTS.
                if (antennas.ordinal() + 1 == 1) {
                    layout = AntennaLayout.MT200_TWOANTS;
                } else {
                    throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, "NO the module");
                }
            } else if (module == ModuleDetector.ModuleType.MODOULE_SLR1100
                    || module == ModuleDetector.ModuleType.MODOULE_SLR1200
                    || module == ModuleDetector.ModuleType.MODOULE_SLR3000
                    || module == ModuleDetector.ModuleType.MODOULE_SLR5100
                    || module == ModuleDetector.ModuleType.MODOULE_SLR5200
                    || module == ModuleDetector.ModuleType.MODOULE_SLR5300
                    || module == ModuleDetector.ModuleType.MODOULE_SLR3200
                    || module == ModuleDetector.ModuleType.MODOULE_SLR3100) {
                // Every listed SLR module shares the M5E NA7 layouts for 1, 2 or 4 antennas; 3 is
                // rejected.
                if (antennas.ordinal() + 1 == 1) {
                    layout = AntennaLayout.M5E_NA7_ONEANTS;
                } else if (antennas.ordinal() + 1 == 2) {
                    layout = AntennaLayout.M5E_NA7_TWOANTS;
                } else if (antennas.ordinal() + 1 == 4) {
                    layout = AntennaLayout.M5E_NA7_FOURANTS;
                } else {
                    throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, "NO the moduel");
                }
            } else {
                throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, "NO the module");
            }

        } else {
            // Any mainboard other than WIFI, ARM7 or serial is rejected.
            throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, "NO the module");
        }

        // If connect throws, transport and the reader fields below are left unchanged.
        RfidReaderBase reader = connect(connection, layout, channel);
        transport = channel;
        readerInfo.settings = layout;
        reader.hardwareInfo = readerInfo;
        // Stores the requested count, not the layout's: M6E with ordinal 0 stores 1 although its
        // layout is M6E_A7_FOURANTS.
        reader.antennaCount = (antennas.ordinal() + 1);
        return reader;
    }


    /**
     * Builds the concrete reader for a layout and initializes it on the channel, then records host
     * and layout in the static fields and hooks the reader's dispatcher to the static forwarders.
     * Called directly, it does not set transport; only createReader does.
     */
    public static RfidReaderBase connect(String host, AntennaLayout type, ReaderChannel channel) throws ReaderException {
        RfidReaderBase reader = null;

        // MT100_ONEANTS is the only layout served by UhfTagReader; every other layout uses
        // Gen2ReaderImpl.
        if (type == AntennaLayout.MT100_ONEANTS) {
            reader = new UhfTagReader();
        } else {
            reader = new Gen2ReaderImpl();
        }

        try {
            reader.initialize(type, channel);

            readerName = host;
            antennaLayout = type;

            reader.getOperations().addListener(from);
            reader.getOperations().addCallback(objectEventForwarder);

        } catch (ReaderFault readerFault) {
            // A ReaderFault is rethrown without closing the reader; other ReaderExceptions close
            // it first.
            throw readerFault;
        } catch (ReaderException readerException) {
            reader.close();
            throw readerException;
        }

        return reader;
    }

    /**
     * Widens the timeout to long and returns whatever doReadTags returns.
     */
    public TagReadRecord[] readTags(int timeout) throws ReaderException {
        return doReadTags((long) timeout);
    }

    /**
     * The memory, operation and option methods pass their arguments unchanged to the matching
     * protected hook.
     */
    public void writeTagMemory(ReadConfig options, Gen2.MemBankE bank, int address, short[] data) throws ReaderException {
        writeTagMemoryData(options, bank, address, data);
    }

    public short[] readTagMemory(ReadConfig options, Gen2.MemBankE bank, int address, int length) throws ReaderException {
        return readTagMemoryData(options, bank, address, length);
    }

    public void performTagOperation(ReadConfig options, AbstractReader operation) throws ReaderException {
        applyTagOperation(options, operation);
    }

    public void setTagOption(ReadConfig options, int flag) throws ReaderException {
        applyTagOption(options, flag);
    }

    /**
     * The set is static, so a listener added through any reader receives tag batches from every
     * reader that connect has hooked up.
     */
    public void addTagListener(TagBatchListener listener) {
        tagListeners.add(listener);
    }

    /**
     * Iterates over an array snapshot, so a listener may add or remove listeners inside onTags
     * without disturbing this loop; an exception from one listener stops delivery to the rest.
     */
    static void notifyTagListeners(TagReadRecord[] tagReadRecords) {
        for (TagBatchListener l : tagListeners.toArray(new TagBatchListener[0])) {
            l.onTags(tagReadRecords);
        }
    }

    /**
     * Iterates the synchronized set itself, in insertion order; an exception from a listener stops
     * delivery to later ones.
     */
    static void notifyObjectListeners(Object e) {
        for (ObjectListener l : objectListeners) {
            l.onEvent(e);
        }
    }

    /**
     * Starts a firmware update; the communication mode must be Update.
     *
     * @param firmware the firmware to install
     * @param listener the listener passed on to the update
     * @throws Exception if the communication mode is not Update or the update fails
     */
    public void startFirmwareUpdate(String firmware, RfidFirmwareUpdateListener listener) throws Exception {
        // The mode is read from the static transport, the channel of the latest createReader call,
        // which need not be this reader's.
        if (((Integer) transport.getParam(ReaderPaths.commMode)).intValue() != WorkMode2.Update.value()) {
            throw new ReaderException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR, "Communication mode must be Update");
        }
        startFirmwareUpdateInternal(firmware, listener);
    }

    /**
     * Sets the work mode and returns 0 on success or the internal error code on failure.
     */
    public int tryCommandWithCode(int workMode) {
        // Only a ReaderException becomes a code; other exceptions still propagate.
        try {
            setWorkMode(workMode);
            return 0;
        } catch (ReaderException rex) {
            return rex.GetInternalErrorCode();
        }
    }

    /**
     * Stops reading and reports the outcome the same way as tryCommandWithCode.
     */
    public int tryCommand() {
        try {
            stopReading();
            return 0;
        } catch (ReaderException rex) {
            return rex.GetInternalErrorCode();
        }
    }

    abstract protected void applyTagOption(ReadConfig options, int tagOption) throws ReaderException;

    abstract protected void writeTagMemoryData(ReadConfig options, Gen2.MemBankE bank, int address, short[] data) throws ReaderException;

    abstract protected void applyTagOperation(ReadConfig options, AbstractReader operation) throws ReaderException;

    abstract protected void startFirmwareUpdateInternal(String firmware, RfidFirmwareUpdateListener listener) throws ReaderException;

    abstract protected short[] readTagMemoryData(ReadConfig options, Gen2.MemBankE bank, int address, int length) throws ReaderException;

    /**
     * Event source to which connect attaches the static forwarders.
     */
    public abstract EventDispatcher getOperations();

    /**
     * Static channel shared by all instances; it stays null until createReader has completed once.
     */
    public ReaderChannel getTransport() {
        return transport;
    }

    /**
     * State for one window: a Calendar slot per allowed event, a cursor index starting at 0, and
     * the window length in seconds.
     */
    class RateLimiter {
        Calendar[] dates;
        int index;
        int periodSeconds;

        public RateLimiter(int count, int seconds) {
            dates = new Calendar[count];
            index = 0;
            periodSeconds = seconds;
        }
    }

    /**
     * One defined parameter: the declared type used for checks, the current and possibly encoded
     * value, whether setParameter may change it, and an optional converter.
     */
    class ParameterEntry {
        String name;
        Class valueType;
        Object value;
        boolean writable;
        ParameterConverter converter;

        ParameterEntry(String name, Class type, Object value, boolean writable, ParameterConverter converter) {
            this.name = name;

            this.valueType = type;
            this.value = value;
            this.writable = writable;
            this.converter = converter;
        }
    }

    /**
     * encode runs in setParameter before the value is stored and decode runs in getParameter
     * before it is returned; a ReaderException from either is retried once by the retry wrappers.
     */
    interface ParameterConverter {
        Object encode(Object current) throws ReaderException;

        Object decode(Object current) throws ReaderException;
    }

    /**
     * Base for converters that only decode: encode always throws OPFAILED_EORROR, so setParameter
     * on a writable entry using one fails and leaves the value unchanged.
     */
    abstract class DecodeOnlyConverter implements ParameterConverter {
        @Override
        public Object encode(Object current) throws ReaderException {
            throw new ReaderErrorInfoException(ReaderException.ERROR.OPFAILED_EORROR, "Unsupported");
        }
    }


    /**
     * Sends a fixed handshake frame through the static transport and chooses the call by the
     * transport's exact class: TagReader gets sendCommand with the handshake target and option,
     * UsbReader gets the raw bytes, and any other class, including subclasses of those two, sends
     * nothing.
     */
    public void sendHandshake() {
        byte[] bArr = new byte[]{(byte) -1, (byte) 15, (byte) -86, (byte) 77, (byte) 111, (byte) 100, (byte) 117, (byte) 108, (byte) 101, (byte) 116, (byte) 101, (byte) 99, (byte) 104, (byte) -86, (byte) 75, (byte) 0, (byte) -11, (byte) -69, (byte) -8, (byte) 58};
        if (transport.getClass().equals(TagReader.class)) {
            ((TagReader) transport).sendCommand(bArr, RfidCommands.HANDSHAKE_TARGET, RfidCommands.HANDSHAKE_OPTION);
        } else if (transport.getClass().equals(UsbReader.class)) {
            ((UsbReader) transport).sendBytes(bArr);
        }
    }
}
