/*
 * Drives a UHF RFID reader through a ReaderProtocol connection, filling in the RfidReaderBase
 * hooks for inventory, tag memory reads and writes, lock and kill. initialize must run first: it
 * opens the channel, sends CarrytoProgram (reconnecting once on failure), sets per-model power
 * limits and antennas, then registers each named parameter with a converter that maps gets and
 * sets onto protocol commands or cached fields. Cached fields such as tagFilter, writeMode,
 * connectedAntennas, frequencySetting and passwordEnabled are shared between those converters and
 * the operation methods, so setting a parameter changes how later commands are built. Each tag
 * operation builds a BankFilter from a Gen2 filter, an ErrorInfo from a password and a
 * TagOperationCommand, then sends it and parses the reply.
 */
package com.norrilin;

import com.drarilor.inf.ReaderChannel;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class UhfTagReader extends RfidReaderBase {
    private String host;

    /**
     * Set in initialize; it decides the power limits, the antenna ids, and whether readPlan and
     * antennaConnectedPortList talk to the device.
     */
    AntennaLayout model;//use for differentiate model;

    ReaderProtocol protocol;
    /**
     * Cached state behind the powerOn parameter; initialize sets it to true without sending
     * anything, so a first set to true sends no command.
     */
    boolean passwordEnabled;
    /**
     * Last RegionConfig written through regionId; a regionId get returns it when the device
     * reports a custom region, and it stays null until a region has been set through that
     * converter.
     */
    ReaderProtocol.RegionConfig frequencySetting;
    boolean connected;
    /**
     * basePower and defaultPower become the defaults of radioPowerMax and radioPowerMin in
     * registerParameters.
     */
    int basePower;// maximum power, depends on the model
    int defaultPower;// minimum power, depends on the model

    /**
     * Default of antennaPortList: {1} for the one-antenna model, {1, 2} for every other model.
     */
    int[] antennaIds;
    /**
     * Inventory filter set through readFilter and handed to each TagSelectCommand in doReadTags;
     * null until a filter has been set.
     */
    ReaderProtocol.BankFilter tagFilter = null;
    /**
     * Chosen through gen2WriteMode and passed into every write command; word writes until changed.
     */
    ReaderProtocol.WriteMode writeMode = ReaderProtocol.WriteMode.WordWrite;
    /**
     * Bitwise OR of the metadata fields requested with each FetchTag: antenna id, frequency, RSSI
     * and tag read count.
     */
    int metadataFlags = ReaderProtocol.MetadataFlag.MetadataFlag_AntenaID.value | ReaderProtocol.MetadataFlag.MetadataFlag_Frequency.value | ReaderProtocol.MetadataFlag.MetadataFlag_RSSI.value
            | ReaderProtocol.MetadataFlag.MetadataFlag_TagReadCount.value;
    /**
     * Antennas last selected through readPlan; readPlan gets report this list, which stays empty
     * until a set on the two-antenna model.
     */
    List<Integer> connectedAntennas = new ArrayList<>();

    /**
     * Nothing fires on it: reads come back from doReadTags.
     */
    EventDispatcher eventDispatcher = new EventDispatcher();

    @Override
    public EventDispatcher getOperations() {
        return eventDispatcher;
    }

    @Override
    protected void applyTagOption(ReadConfig config, int password) throws ReaderException {
        Gen2.Gen2TagFilter filter = (Gen2.Gen2TagFilter) config;
        ReaderProtocol.BankFilter option = protocol.new BankFilter(filter);
        short timeout = ((Number) getParameter(ReaderPaths.commandTimeout)).shortValue();
        ReaderProtocol.ErrorInfo errorInfo = protocol.new ErrorInfo(password);
        ReaderProtocol.TagOperationCommand operation = protocol.new TagOperationCommand(timeout, option,errorInfo.getBytes());
        ReaderProtocol.ResponsePacket frame = protocol.new ResponsePacket();
        frame.parse(protocol.sendCommand(ReaderProtocol.CommandCode.KillTag, operation.toBytes()));
    }

    @Override
    protected void applyTagOperation(ReadConfig config, AbstractReader lockAction) throws ReaderException {
        Gen2.Gen2TagFilter filter = (Gen2.Gen2TagFilter) config;
        ReaderProtocol.BankFilter option = protocol.new BankFilter(filter);
        int timeout = (int) getParameter(ReaderPaths.commandTimeout);
        int password = (int) getParameter(ReaderPaths.gen2AccessPassword);
        ReaderProtocol.ErrorInfo errorInfo = protocol.new ErrorInfo(password);
        Gen2.Gen2LockAction gen2 = (Gen2.Gen2LockAction) lockAction;
        byte[] actMask = gen2.mask;
        byte[] op = gen2.action;
        ReaderProtocol.TagOperationCommand operation = protocol.new TagOperationCommand(timeout, option,errorInfo.getBytes(), actMask, op);

        ReaderProtocol.ResponsePacket frame = protocol.new ResponsePacket();
        frame.parse(protocol.sendCommand(ReaderProtocol.CommandCode.LockTag, operation.toBytes()));
    }

    @Override
    public void close() {
        ReaderProtocol.ResponsePacket frame = protocol.new ResponsePacket();
        try {
            protocol.disconnect();
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initialize(AntennaLayout readerModel, ReaderChannel channel) throws ReaderException {
        this.connected = false;
        this.protocol = new ReaderProtocol();
        host = channel.getPortName();
        model = readerModel;
        protocol.initConnection(readerModel,channel);
        protocol.connect();
        ReaderProtocol.ResponsePacket frame = protocol.new ResponsePacket();
        // The first CarrytoProgram may fail; if the link is still up it reconnects once and
        // retries, letting a second failure propagate, and if the link dropped the first error is
        // rethrown.
        try {
            frame.parse(protocol.sendCommand(ReaderProtocol.CommandCode.CarrytoProgram));
        } catch (ReaderException e) {
            if (!protocol.isConnected()) throw e;
            protocol.disconnect();
            protocol.connect();
            frame.parse(protocol.sendCommand(ReaderProtocol.CommandCode.CarrytoProgram));
        }

        // Starts powerOn's cache as true; no command is sent for it here.
        passwordEnabled = true;

        // The one-antenna model gets 2300 and 500 with port 1; every other model gets 3300 and
        // 2000 with ports 1 and 2.
        if (readerModel == AntennaLayout.MT100_ONEANTS) {
            basePower = 2300;
            defaultPower = 500;
            antennaIds = new int[]{1};
        } else {
            basePower = 3300;
            defaultPower = 2000;
            antennaIds = new int[]{1, 2};
        }
        // Must follow the per-model fields because defineParameter captures basePower, defaultPower
        // and antennaIds as defaults.
        registerParameters();
        // These sets run the converters just registered, so they work only after
        // registerParameters; region NA goes to the device before the five-channel custom hop
        // table is sent.
        setParameterWithRetry(ReaderPaths.regionId, RegionCode.NA);
        int[] hopTable = {913750, 914250, 914750, 915250, 915750};
        setParameterWithRetry(ReaderPaths.hopTable, hopTable);
    }

    /**
     * Read data from tag,
     *
     * @param config          read filter;
     * @param bank            memory bank;
     * @param wordAddress     start address, word based;
     * @param wordCount       word count;
     * @return unsigned short array, length is data length in word.
     * @throws ReaderException
     */
    @Override
    protected short[] readTagMemoryData(ReadConfig config, Gen2.MemBankE bank, int wordAddress, int wordCount) throws ReaderException {
        Gen2.Gen2TagFilter filter = (Gen2.Gen2TagFilter) config;

        ReaderProtocol.BankFilter bankFilter = protocol.new BankFilter(filter);

        int timeout = (int) getParameter(ReaderPaths.commandTimeout);
        int password = (int) getParameter(ReaderPaths.gen2AccessPassword);
        ReaderProtocol.ErrorInfo errorInfo = protocol.new ErrorInfo(password);
        ReaderProtocol.TagOperationCommand operation = protocol.new TagOperationCommand(timeout, bank, wordAddress, wordCount, bankFilter, null, errorInfo.getBytes());
        ReaderProtocol.TagMemory memory;
        ReaderProtocol.ResponsePacket frame = protocol.new ResponsePacket();
        // Retries the read until commandTimeout milliseconds have passed, keeping the last
        // ReaderErrorInfoException; any other ReaderException leaves the method at once, and the
        // first successful parse ends the loop.
        long endTime = System.currentTimeMillis() + timeout;
        ReaderErrorInfoException ex = null;
        while (System.currentTimeMillis() < endTime) {
            try {
                frame.parse(protocol.sendCommand(ReaderProtocol.CommandCode.ReadTagMem, operation.toBytes()));
                break;
            } catch (ReaderErrorInfoException e) {
                ex = e;
            }
        }

        // A null payload counts as failure: the last recorded error is rethrown, or a generic one
        // when no attempt raised one (for example when a timeout of 0 lets no attempt run).
        if (frame.getData() == null) {
            if (ex == null) {
                throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, "Failed");
            }
            throw ex;
        }
        // The payload is read into word values, so a wordCount of 2 gives a two-element array.
        memory = protocol.new TagMemory(frame.getData());
        return memory.toShorts();
    }

    /**
     * Read tags out.
     * @param duration inventory time, added to the command timeout while reading.
     * @return TagReadRecord array for all tags read out.
     * @throws ReaderException.
     */
    @Override
    protected TagReadRecord[] doReadTags(long duration) throws ReaderException {
        List list = new Vector();
        // The protocol timeout is widened by duration for the whole inventory so the long-running
        // command does not time out, and finally restores the previous value on every exit path.
        int timeout = protocol.getTimeout();
        try {
            protocol.setTimeout((int) (timeout + duration));
            ReaderProtocol.ResponsePacket frame = protocol.new ResponsePacket();
            // Starts an inventory lasting duration with the cached filter; the header of the reply
            // gives the number of tags to fetch.
            ReaderProtocol.TagSelectCommand tagSelectCommand = protocol.new TagSelectCommand((int) duration, tagFilter);
            frame.parse(protocol.sendCommand(ReaderProtocol.CommandCode.MuliteTagInventry, tagSelectCommand.toBytes()));
            ReaderProtocol.FrameHeader frameHeader = protocol.new FrameHeader(frame.getData());
            int count = 0;
            // Tags are fetched in batches with FetchTag until the returned counts add up to the
            // header count; a header count of 25 fetched as 10, 10 and 5 takes three rounds.
            while (frameHeader.getCount() > count) {
                ReaderProtocol.MetadataFlagsPayload metadataRequest = protocol.new MetadataFlagsPayload(metadataFlags);
                frame.parse(protocol.sendCommand(ReaderProtocol.CommandCode.FetchTag, metadataRequest.toBytes()));
                ReaderProtocol.InventoryResponse inventoryResponse = protocol.new InventoryResponse(frame.getData());
                list.addAll(Arrays.asList(inventoryResponse.toTagInfos()));
                count += inventoryResponse.getTagCount();
                try {
                    // Short pause between fetches; an interrupt is printed and the loop carries
                    // on.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (ReaderErrorInfoException e) {
            // NO_TAG_FOUND is an ordinary empty result and yields an empty array; every other
            // device error propagates.
            if (e.GetInternalErrorCode() != ReaderProtocol.ResultCode.NO_TAG_FOUND.value) {
                throw e;
            }
            protocol.setTimeout(timeout);
            return new TagReadRecord[0];
        } finally {
            protocol.setTimeout(timeout);
        }
        return (TagReadRecord[]) list.toArray(new TagReadRecord[0]);
    }

    @Override
    protected void setWorkMode(int mode) throws ReaderException {
        return;
    }

    /**
     * write data to tag.
     * @param config tag filter.
     * @param bank memory bank.
     * @param wordAddress word based address.
     * @param w unsigned short array.
     * @throws ReaderException
     */
    @Override
    protected void writeTagMemoryData(ReadConfig config, Gen2.MemBankE bank, int wordAddress, short[] w) throws ReaderException {
        Gen2.Gen2TagFilter filter = (Gen2.Gen2TagFilter) config;
        ReaderProtocol.BankFilter bankFilter = protocol.new BankFilter(filter);
        int timeout = (int) getParameter(ReaderPaths.commandTimeout);
        int password = (int) getParameter(ReaderPaths.gen2AccessPassword);
        ReaderProtocol.ErrorInfo errorInfo = protocol.new ErrorInfo(password);
        // Each word is split big-endian into two bytes, so 0x1234 becomes 0x12 followed by 0x34
        // and the payload is twice the word count.
        byte[] data = new byte[w.length * 2];
        for (int i=0; i<w.length; i++) {
            data[i * 2] = (byte)(((w[i] >> 8)) &0xFF);
            data[i * 2 + 1] = (byte)(w[i] & 0xFF);
        }
        ReaderProtocol.ResponsePacket frame = protocol.new ResponsePacket();
        ReaderProtocol.TagOperationCommand operation = protocol.new TagOperationCommand(timeout, bank, wordAddress ,data, bankFilter,null, errorInfo.getBytes(), writeMode);
        // Retries the write in the same way as readTagMemoryData, until commandTimeout expires,
        // keeping the last ReaderErrorInfoException.
        long endTime = System.currentTimeMillis() + timeout;
        ReaderErrorInfoException ex = null;
        while (System.currentTimeMillis() < endTime) {
            try {
                frame.parse(protocol.sendCommand(ReaderProtocol.CommandCode.WriteTagMem, operation.toBytes()));
                break;
            } catch (ReaderErrorInfoException e) {
                ex = e;
            }
        }
        // Success is judged by the frame status being OK; otherwise the last recorded error, or a
        // generic one, is thrown.
        if (frame.getStatus()!= ReaderProtocol.ResultCode.OK  ) {
            if (ex == null) {
                throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, "Failed");
            }
            throw ex;
        }
    }

    @Override
    protected void startFirmwareUpdateInternal(String path, RfidFirmwareUpdateListener listener) throws ReaderException {

    }

    @Override
    protected void stopReading() throws ReaderException {

    }

    /**
     * Rebuilds the parameter table: each entry names a path, value type, default, a flag and an
     * optional converter whose decode produces the value for a get and whose encode applies a set,
     * either through a device command or through a cached field.
     */
    private void registerParameters() {
        // Cleared first, so running initialize again starts from an empty table instead of
        // stacking duplicate entries.
        clearParameters();

        defineParameter(ReaderPaths.softwareVersion, String.class, null, false, new VersionGetter(this));

        // Network settings go straight through the protocol in both directions; encode returns the
        // value it was given.
        defineParameter(ReaderPaths.ipInfo, ReaderInfo.class, null, true, new RfidReaderBase.ParameterConverter() {
            @Override
            public Object decode(Object o) throws ReaderException {
                return protocol.readNetworkConfig();
            }

            @Override
            public Object encode(Object o) throws ReaderException {
                ReaderInfo info = (ReaderInfo)o;
                protocol.writeNetworkConfig(info);
                return o;
            }
        });
        // Gets report connectedAntennas as a Gen2 plan; sets on the two-antenna model replace that
        // list and send SetAnt with a channel mask built from the plan's antennas, while other
        // models send nothing.
        defineParameter(ReaderPaths.readPlan, TimeoutSetting.class, new CommandParams(new int[]{}), true, new RfidReaderBase.ParameterConverter() {
            @Override
            public Object decode(Object value) throws ReaderException {
                int[] intArr = ReaderProtocol.toIntArray(connectedAntennas);
                return new CommandParams(intArr, Protocol.Gen2);
            }

            @Override
            public Object encode(Object value) throws ReaderException {
                // only the two-antenna model can select antennas
                if (model == AntennaLayout.MT200_TWOANTS) {
                    CommandParams reader = (CommandParams) value;
                    connectedAntennas.clear();
                    for (int i = 0; i < reader.getAntennas().length; i++) {
                        connectedAntennas.add(reader.getAntennas()[i]);
                    }
                    ReaderProtocol.ChannelMask channelMask = protocol.new ChannelMask(reader.getAntennas());
                    protocol.sendCommand(ReaderProtocol.CommandCode.SetAnt, channelMask.toBytes());
                }

                return value;
            }
        });

        // NullToZeroGetter makes an unset password read as 0, which lets the int casts in the tag
        // operations unbox it.
        defineParameter(ReaderPaths.gen2AccessPassword, ReaderEventListener.class, null, false, new NullToZeroGetter(this));

        defineParameter(ReaderPaths.gpioInputList, int[].class, null, false, null);

        defineParameter(ReaderPaths.gpioOutputList, int[].class, null, false, null);

        defineParameter(ReaderPaths.hardwareVersion, String.class, null, false, null);

        defineParameter(ReaderPaths.antennaCheckPort, Boolean.class, null, true, null);

        // Both directions return null, so this parameter carries no value and sends nothing to the
        // device.
        defineParameter(ReaderPaths.powerMode, Integer.class, null, true, new RfidReaderBase.ParameterConverter() {
            @Override
            public Object decode(Object value) throws ReaderException {
                return null;
            }

            @Override
            public Object encode(Object value) throws ReaderException {
                return null;
            }
        });

        defineParameter(ReaderPaths.radioTemperature, Integer.class, null, false, null);
        defineParameter(ReaderPaths.antennaPortList, int[].class, antennaIds, false, null);

        // Maps the Gen2 mode onto the cached writeMode: any mode other than WORD_ONLY selects
        // block writes, and a get reports only WORD_ONLY or BLOCK_ONLY.
        defineParameter(ReaderPaths.gen2WriteMode, Gen2.WriteModeE.class, Gen2.WriteModeE.WORD_ONLY, true, new RfidReaderBase.ParameterConverter() {

            @Override
            public Object decode(Object properties) throws ReaderException {
                if (writeMode == ReaderProtocol.WriteMode.WordWrite)
                    return Gen2.WriteModeE.WORD_ONLY;
                return Gen2.WriteModeE.BLOCK_ONLY;
            }

            @Override
            public Object encode(Object properties) throws ReaderException {
                Gen2.WriteModeE mode = (Gen2.WriteModeE) properties;
                if (mode == Gen2.WriteModeE.WORD_ONLY) {
                    writeMode = ReaderProtocol.WriteMode.WordWrite;
                } else {
                    writeMode = ReaderProtocol.WriteMode.BlockWrite;
                }
                return properties;
            }
        });

        // Write power and read power share one device setting: both are read with GetRFPower and
        // written with RFPwdSet, so setting either one changes what the other reports.
        defineParameter(ReaderPaths.radioWritePower, Integer.class, null, true, new RfidReaderBase.ParameterConverter() {

            @Override
            public Object decode(Object properties) throws ReaderException {
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.GetRFPower));
                // The single reply byte is decoded by FrequencyCode into the integer power value
                // that is returned.
                ReaderProtocol.FrequencyCode code = protocol.new FrequencyCode(resp.getSingleByte());
                return code.getFrequency();
            }

            @Override
            public Object encode(Object properties) throws ReaderException {
                Integer p = (Integer) properties;
                ReaderProtocol.FrequencyCode code = protocol.new FrequencyCode(p);
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.RFPwdSet, code.toBytes()));
                return properties;
            }
        });

        defineParameter(ReaderPaths.radioReadPower, Integer.class, null, true, new RfidReaderBase.ParameterConverter() {

            @Override
            public Object decode(Object properties) throws ReaderException {
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.GetRFPower));
                ReaderProtocol.FrequencyCode code = protocol.new FrequencyCode(resp.getSingleByte());
                return code.getFrequency();
            }

            @Override
            public Object encode(Object properties) throws ReaderException {
                Integer p = (Integer) properties;
                ReaderProtocol.FrequencyCode code = protocol.new FrequencyCode(p);
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.RFPwdSet, code.toBytes()));
                return properties;
            }
        });

        // Stores the filter as a BankFilter for doReadTags; a get converts it back, or returns
        // null when none has been set.
        defineParameter(ReaderPaths.readFilter, ReadConfig.class, null, true, new RfidReaderBase.ParameterConverter() {
            @Override
            public Object decode(Object properties) throws ReaderException {
                if (tagFilter == null)
                    return null;
                return tagFilter.toGen2Filter();
            }

            @Override
            public Object encode(Object properties) throws ReaderException {
                Gen2.Gen2TagFilter filter = (Gen2.Gen2TagFilter) properties;
                tagFilter = protocol.new BankFilter(filter);
                return properties;
            }
        });
        // Default 1000; the tag operations use it both as the command timeout and as the retry
        // window for memory reads and writes.
        defineParameter(ReaderPaths.commandTimeout, Integer.class, 1000, true, null);

        // Default {0}; gets query the device through ConnectedAntennasGetter.
        defineParameter(ReaderPaths.antennaConnectedPortList, int[].class, new int[]{0}, false, new ConnectedAntennasGetter(this));
        // The session travels as its enum ordinal in one byte in both directions; a get maps the
        // returned byte back to a SessionE through HexUtil.
        defineParameter(ReaderPaths.gen2Session, Gen2.SessionE.class, Gen2.SessionE.Session0, true, new RfidReaderBase.ParameterConverter() {
            @Override
            public Object decode(Object properties) throws ReaderException {
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.GetCurrentSession));
                return (Gen2.SessionE) HexUtil.enumFromOrdinal(Gen2.SessionE.values(), Byte.valueOf(resp.getSingleByte()).byteValue());
            }

            @Override
            public Object encode(Object properties) throws ReaderException {
                Gen2.SessionE session = (Gen2.SessionE) properties;
                byte[] payload = new byte[]{(byte) session.ordinal()};
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.SetSession, payload));
                return properties;
            }
        });

        // A set sends FrequencySelect and caches the RegionConfig; a get asks the device and, when
        // it reports Custom, returns the cached setting, which is null if no region was set here.
        defineParameter(ReaderPaths.regionId, RegionCode.class, null, true, new RfidReaderBase.ParameterConverter() {
            @Override
            public Object decode(Object properties) throws ReaderException {
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.GetCurrentFrequency));
                ReaderProtocol.RegionConfig config = protocol.new RegionConfig(resp.getSingleByte());
                if (config.getRegion() == ReaderProtocol.Region2.Custom)
                    return frequencySetting.toRegionEnum();
                return config.toRegionEnum();
            }

            @Override
            public Object encode(Object properties) throws ReaderException {
                RegionCode code = (RegionCode) properties;
                ReaderProtocol.RegionConfig config = protocol.new RegionConfig(code);
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.FrequencySelect, config.toBytes()));
                frequencySetting = config;
                return properties;
            }
        });

        //send OpenPwdElarger or ClosePwdElarger when the cached setting changes.
        defineParameter(ReaderPaths.powerOn, Boolean.class, null, true, new RfidReaderBase.ParameterConverter() {
            @Override
            public Object decode(Object properties) throws ReaderException {
                return passwordEnabled;
            }

            @Override
            public Object encode(Object properties) throws ReaderException {
                boolean b = (boolean) properties;
                // A set to true sends OpenPwdElarger only when the cache is false, a set to false
                // sends ClosePwdElarger only when the cache is true, and repeated values send
                // nothing.
                if (b && passwordEnabled != b) {
                    protocol.sendCommand(ReaderProtocol.CommandCode.OpenPwdElarger);
                    passwordEnabled = b;
                    return properties;
                }
                if (!b) {
                    if (passwordEnabled != b) {
                        protocol.sendCommand(ReaderProtocol.CommandCode.ClosePwdElarger);
                        passwordEnabled = b;
                    }
                }
                return properties;
            }
        });
        // Limits come from the per-model fields, so they must be set before this runs: 3300 and
        // 2000 on the two-antenna model.
        defineParameter(ReaderPaths.radioPowerMax, Integer.class, basePower, true, null);
        defineParameter(ReaderPaths.radioPowerMin, Integer.class, defaultPower, true, null);
        defineParameter(ReaderPaths.supportedProtocols, Protocol.class, Protocol.Gen2, true, null);
        defineParameter(ReaderPaths.supportedRegions, RegionCode[].class, new RegionCode[]{RegionCode.China, RegionCode.Europe3, RegionCode.Korea, RegionCode.NA}, true, null);
        defineParameter(ReaderPaths.tagopAntenna, Integer.class, 1, true, null);
        defineParameter(ReaderPaths.tagopProtocol, Protocol.class, Protocol.Gen2, true, null);
        // A get reads GetCurrentFrequency: a reply longer than one byte is parsed as a full
        // frequency list, a single byte as a region code whose frequencies are returned. A set
        // sends the array with CustomFrequencySelect.
        defineParameter(ReaderPaths.hopTable, int[].class, null, true, new RfidReaderBase.ParameterConverter() {
            @Override
            public Object decode(Object properties) throws ReaderException {
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.GetCurrentFrequency));
                if (resp.getLength() > 1) {
                    ReaderProtocol.RegionConfig config = protocol.new RegionConfig(resp.getData());
                    return config.getFrequencies();
                } else {
                    ReaderProtocol.RegionConfig config = protocol.new RegionConfig(resp.getSingleByte());
                    return config.getFrequencies();
                }
            }

            @Override
            public Object encode(Object properties) throws ReaderException {
                int[] frequencies = (int[]) properties;
                ReaderProtocol.FrequencyListCommand command = protocol.new FrequencyListCommand(frequencies);
                ReaderProtocol.ResponsePacket resp = protocol.new ResponsePacket();
                resp.parse(protocol.sendCommand(ReaderProtocol.CommandCode.CustomFrequencySelect, command.toBytes()));
                return properties;
            }
        });
    }
}
