package com.honeywell.rfidservice.readers.E710;

import app.reader.ReaderException2;
import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.utils.ByteUtils;
import protocol.AbstractCommunication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Frame codec, command builders and reply parsers of the E710 reader protocol.
 * <p>
 * A frame is: head 0xA5 | length, 2 bytes big-endian, counting the whole frame from head to
 * checksum | type | MID | payload | checksum, the XOR of every byte from the length to the end of
 * the payload. Types and MIDs are CommandCode's. Commands go out as CMD_TYPE_TX_READER (reader
 * system commands), CMD_TYPE_TX_RFID (RFID commands) or CMD_TYPE_TX_UPGRADE; the reader answers
 * with the same type plus 0x20 and the same MID, and reports on its own with CMD_TYPE_INIT_RX_RFID
 * frames: MID_EPC_INFO for each tag, MID_EPC_READ_FINISH (payload 1) when a read is over.
 * <p>
 * Where the callers leave the payloads open, this is the plainest form chosen: numbers are
 * big-endian, bank addresses are in words; a reply to a setting or an action starts with its
 * result code (0 is success), a reply to a query holds only the data; optional parameters are
 * PID | length (1 byte) | value; antenna lists are a count and one byte per antenna. Each frame
 * stands alone, so decoding needs no earlier frame.
 */
public class CommandModel {
    private static final byte HEAD = CommandCode.CMD_HEAD.value();
    private static final byte TX_READER = CommandCode.CMD_TYPE_TX_READER.value();
    private static final byte TX_RFID = CommandCode.CMD_TYPE_TX_RFID.value();
    private static final byte NOTICE = CommandCode.CMD_TYPE_INIT_RX_RFID.value();
    /** Head, length, type, MID and checksum. */
    private static final int MIN_FRAME = 6;

    // Parameter ids of commands
    private static final int PID_COUNT = 0x01;
    private static final int PID_DURATION = 0x02;
    /** The four bank reads are 0x03 + bank: reserved, EPC, TID, user. */
    private static final int PID_BANK_READ = 0x03;
    private static final int PID_ACCESS_PASSWORD = 0x07;
    private static final int PID_BANK_VALUE = 0x08;
    private static final int PID_KILL_PASSWORD = 0x09;
    private static final int PID_PROFILE = 0x10;
    private static final int PID_SESSION = 0x11;
    private static final int PID_TARGET = 0x12;
    private static final int PID_Q = 0x13;
    private static final int PID_Q_RANGE = 0x14;
    // Parameter ids of a tag report, after its fixed part
    private static final int PID_READ_COUNT = 0x21;
    private static final int PID_FREQUENCY = 0x22;
    private static final int PID_ERROR = 0x23;
    /** Bank data is 0x30 + bank. */
    private static final int PID_BANK_DATA = 0x30;

    /**
     * One frame's content; status is its MID.
     */
    public static class Packet {
        public final byte type;
        public final int status;
        public final byte[] payload;
        /** Bytes in the payload. */
        public final int count;

        Packet(byte type, CommandCode mid, byte[] payload) {
            this(type, mid.value(), payload);
        }

        public Packet(byte type, byte mid, byte[] payload) {
            this.type = type;
            this.status = mid & 0xFF;
            this.payload = payload == null ? new byte[0] : payload;
            this.count = this.payload.length;
        }

        public byte[] toBytes() {
            int length = payload.length + MIN_FRAME;
            byte[] frame = new byte[length];
            frame[0] = HEAD;
            frame[1] = (byte) (length >> 8);
            frame[2] = (byte) length;
            frame[3] = type;
            frame[4] = (byte) status;
            System.arraycopy(payload, 0, frame, 5, payload.length);
            frame[length - 1] = checksum(frame, 1, length - 2);
            return frame;
        }
    }

    public static class Reply {
        public Packet tagData;
    }

    public static class Command<T> {
        private final T params;

        public Command(T params) {
            this.params = params;
        }

        public T getParams() {
            return params;
        }
    }

    /**
     * Antenna ids, a read mode and any number of parameters, sent in the order they were added.
     */
    public static class ParamSet {
        public final List<Integer> ids = new ArrayList<>();
        public int mode;
        private final List<Command> commands = new ArrayList<>();

        public void add(Command command) {
            commands.add(command);
        }

        public List<Command> getCommands() {
            return commands;
        }

        /**
         * The tag count asked for, 0 when none is.
         */
        public int count() {
            CountParams countParams = get(CountParams.class);
            return countParams == null ? 0 : countParams.count;
        }

        /**
         * The first parameter of that class, or null.
         */
        public <T> T get(Class<T> type) {
            for (Command command : commands) {
                if (type.isInstance(command.getParams())) {
                    return type.cast(command.getParams());
                }
            }
            return null;
        }

        public static class CountParams {
            public int count;
        }

        public static class DurationParams {
            public int duration;
        }

        public static class ReservedBankParams {
            public int startAddr;
            public int blockCount;
        }

        public static class EpcBankParams {
            public int startAddr;
            public int blockCount;
        }

        public static class TidBankParams {
            public int bank;
            public int startAddr;
            public int blockCount;
        }

        public static class UserBankParams {
            public int startAddr;
            public int blockCount;
        }

        /**
         * The access password of a read.
         */
        public static class HexMaskParams {
            public byte[] mask;
        }

        public static class ProfileParam {
            private final int value;

            private ProfileParam(int value) {
                this.value = value;
            }

            public static ProfileParam of(int profile) throws ReaderException2 {
                if (profile < 0 || profile > 0xFF) {
                    throw new ReaderException2("Invalid profile " + profile);
                }
                return new ProfileParam(profile);
            }

            public int getValue() {
                return value;
            }
        }

        public static class SessionParam {
            private final int value;

            private SessionParam(int value) {
                this.value = value;
            }

            public static SessionParam of(int session) throws ReaderException2 {
                if (session < 0 || session >= Gen2.Session.values().length) {
                    throw new ReaderException2("Invalid session " + session);
                }
                return new SessionParam(session);
            }

            public Gen2.Session getValue() throws ReaderException2 {
                if (value < 0 || value >= Gen2.Session.values().length) {
                    throw new ReaderException2("Invalid session " + value);
                }
                return Gen2.Session.values()[value];
            }
        }

        /**
         * Gen2 target 0-3: A, B, A then B, B then A.
         */
        public static class TargetParam {
            private final int value;

            private TargetParam(int value) {
                this.value = value;
            }

            public static TargetParam of(int target) throws ReaderException2 {
                if (target < 0 || target > 3) {
                    throw new ReaderException2("Invalid target " + target);
                }
                return new TargetParam(target);
            }
        }

        public static class QParam {
            private int q;

            public QParam withQ(int q) {
                this.q = q;
                return this;
            }
        }

        public static class QRangeParam {
            private int maxQ;
            private int minQ;
            private int queryCycle;

            public QRangeParam withMaxQ(int maxQ) {
                this.maxQ = maxQ;
                return this;
            }

            public QRangeParam withMinQ(int minQ) {
                this.minQ = minQ;
                return this;
            }

            public QRangeParam withQueryCycle(int queryCycle) {
                this.queryCycle = queryCycle;
                return this;
            }
        }
    }

    /**
     * Up to three bank values that a tag must match; further ones are dropped.
     */
    public static class InventoryResult {
        public Optional<BankValue> bank1 = Optional.empty();
        public Optional<BankValue> bank2 = Optional.empty();
        public Optional<BankValue> bank3 = Optional.empty();

        public void add(BankValue value) {
            if (!bank1.isPresent()) {
                bank1 = Optional.of(value);
            } else if (!bank2.isPresent()) {
                bank2 = Optional.of(value);
            } else if (!bank3.isPresent()) {
                bank3 = Optional.of(value);
            }
        }

        public static class BankValue {
            public short startAddr;
            public int bankId;
            public String value;
        }
    }

    public static class WriteParams {
        public final List<Integer> ids = new ArrayList<>();
        public int bank;
        public int startAddr;
        public byte[] data;
        public final List<Command> commands = new ArrayList<>();

        public static class PasswordParam {
            public byte[] password;
        }
    }

    public static class KillParams {
        public final List<Integer> codes = new ArrayList<>();
        public byte[] password;
        private final List<Command> commands = new ArrayList<>();

        public void add(Command command) {
            commands.add(command);
        }
    }

    public static class LockParams {
        public final List<Integer> codes = new ArrayList<>();
        public int type;
        public int bank;
        public final List<Command> commands = new ArrayList<>();

        public static class PasswordParam {
            public byte[] password;
        }

        public static int typeCode(Gen2.LockType type) {
            return type.ordinal();
        }

        public static int bankCode(Gen2.LockBank bank) {
            return bank.ordinal();
        }
    }

    /**
     * Sent as its ordinal.
     */
    public enum HopMode {
        NOT_AUTO
    }

    public static class FrequencyParams {
        public HopMode mode;
        private Integer[] frequencies = new Integer[0];

        public void setFrequencies(Integer[] frequencies) {
            this.frequencies = frequencies;
        }
    }

    /**
     * Finds the first whole frame from offset, skipping bytes that cannot start one and heads
     * whose length or checksum is wrong. The result's offset indexes data.
     */
    public static AbstractCommunication.ParseResult parseFrame(byte[] data, int offset, int length) {
        AbstractCommunication.ParseResult result = new AbstractCommunication.ParseResult();
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            if (data[i] != HEAD) {
                continue;
            }
            result.offset = i;
            if (end - i < 3) {
                return result;
            }
            int frameLength = ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
            if (frameLength < MIN_FRAME) {
                continue;
            }
            if (end - i < frameLength) {
                return result;
            }
            if (checksum(data, i + 1, frameLength - 2) == data[i + frameLength - 1]) {
                result.length = frameLength;
                result.complete = true;
                return result;
            }
        }
        result.offset = end;
        return result;
    }

    private static byte checksum(byte[] data, int offset, int length) {
        byte sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    /**
     * Same type and MID.
     */
    public static boolean isExactMatch(byte[] sent, byte[] received) {
        return sent[3] == received[3] && sent[4] == received[4];
    }

    /**
     * Whether a type byte is one of a reply.
     */
    public static boolean isValidCode(byte type) {
        return (type & 0xF0) == 0x20;
    }

    public static boolean isValidQ(int q) {
        return q >= 0 && q <= 15;
    }

    public static boolean isValidReply(Packet packet) {
        return packet != null && isValidCode(packet.type);
    }

    /**
     * A report that the reader sends on its own during a read.
     */
    public static boolean isDataReply(Packet packet) {
        return packet != null && packet.type == NOTICE;
    }

    public static boolean hasData(Packet packet) {
        return packet.count > 0;
    }

    public static Reply parseRecord(byte[] frame) {
        return decodeRecord(frame, 0, frame.length, null, null);
    }

    /**
     * Decodes the frame at data[offset, offset + length); null when it is not one whole, intact
     * frame. The earlier reply and payload are not needed in this form.
     */
    public static Reply decodeRecord(byte[] data, int offset, int length, Reply lastReply, byte[] lastPayload) {
        if (length < MIN_FRAME || data[offset] != HEAD
                || (((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF)) != length
                || checksum(data, offset + 1, length - 2) != data[offset + length - 1]) {
            return null;
        }
        Reply reply = new Reply();
        reply.tagData = new Packet(data[offset + 3], data[offset + 4],
                Arrays.copyOfRange(data, offset + 5, offset + length - 1));
        return reply;
    }

    public static TagRecord toTagRecord(Packet packet, int bankId, TagReadOption option) {
        TagData tagData = toTagData(packet, bankId, option);
        return tagData == null ? null : new TagRecord(tagData);
    }

    /**
     * Decodes a tag report: code 0 | antenna | RSSI (signed dBm) | PC (2) | EPC length | EPC |
     * parameters: read count (2), frequency in kHz (4), error code (1) and bank data. The data of
     * bank bankId also becomes the addition data. A given option leaves out the antenna, RSSI and
     * frequency that it does not ask for. Null for anything else.
     */
    public static TagData toTagData(Packet packet, int bankId, TagReadOption option) {
        if (!isDataReply(packet) || packet.status != (CommandCode.MID_EPC_INFO.value() & 0xFF)) {
            return null;
        }
        byte[] p = packet.payload;
        if (p.length < 6 || p[0] != 0 || p.length < 6 + (p[5] & 0xFF)) {
            return null;
        }
        TagData tag = new TagData();
        tag.antId = p[1] & 0xFF;
        tag.rssi = p[2];
        tag.pc = ByteUtils.bytes2Short(p, 3, true);
        tag.epc = Arrays.copyOfRange(p, 6, 6 + (p[5] & 0xFF));
        tag.count = 1;
        for (byte[] param : readParams(p, 6 + (p[5] & 0xFF))) {
            byte[] value = Arrays.copyOfRange(param, 1, param.length);
            switch (param[0]) {
                case PID_READ_COUNT: tag.count = toInt(value); break;
                case PID_FREQUENCY: tag.frequency = toInt(value); break;
                case PID_ERROR: tag.errorCode = toInt(value); break;
                case PID_BANK_DATA: tag.reserved = value; break;
                case PID_BANK_DATA + 1: tag.epcData = value; break;
                case PID_BANK_DATA + 2: tag.tidData = value; break;
                case PID_BANK_DATA + 3: tag.user = value; break;
                default: break;
            }
        }
        byte[][] banks = {tag.reserved, tag.epcData, tag.tidData, tag.user};
        if (bankId >= 0 && bankId < banks.length) {
            tag.additionData = banks[bankId];
        }
        if (option != null) {
            tag.antId = option.isAntennaId() ? tag.antId : 0;
            tag.rssi = option.isRssi() ? tag.rssi : 0;
            tag.frequency = option.isFrequency() ? tag.frequency : 0;
        }
        return tag;
    }

    /**
     * The parameters from offset to the payload's end, each as its id followed by its value; a
     * cut-off parameter ends the list.
     */
    private static List<byte[]> readParams(byte[] payload, int offset) {
        List<byte[]> params = new ArrayList<>();
        while (offset + 2 <= payload.length) {
            int length = payload[offset + 1] & 0xFF;
            if (offset + 2 + length > payload.length) {
                break;
            }
            byte[] param = new byte[length + 1];
            param[0] = payload[offset];
            System.arraycopy(payload, offset + 2, param, 1, length);
            params.add(param);
            offset += 2 + length;
        }
        return params;
    }

    private static int toInt(byte[] value) {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    private static byte[] toBytes(int value, int size) {
        byte[] bytes = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    private static void putParam(ByteArrayOutputStream out, int id, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            value.write(part, 0, part.length);
        }
        out.write(id);
        out.write(value.size());
        out.write(value.toByteArray(), 0, value.size());
    }

    private static void putBankRead(ByteArrayOutputStream out, int bank, int startAddr, int blockCount) {
        putParam(out, PID_BANK_READ + bank, toBytes(startAddr, 2), toBytes(blockCount, 1));
    }

    private static void putBankValue(ByteArrayOutputStream out, int bankId, int startAddr, String value) {
        byte[] data = value == null || value.isEmpty() ? new byte[0] : ByteUtils.hexStr2Bytes(value);
        putParam(out, PID_BANK_VALUE, toBytes(bankId, 1), toBytes(startAddr, 2), data);
    }

    /**
     * Writes one parameter of any of the command classes; other objects add nothing.
     */
    private static void putParam(ByteArrayOutputStream out, Object p) {
        if (p instanceof ParamSet.CountParams) {
            putParam(out, PID_COUNT, toBytes(((ParamSet.CountParams) p).count, 2));
        } else if (p instanceof ParamSet.DurationParams) {
            putParam(out, PID_DURATION, toBytes(((ParamSet.DurationParams) p).duration, 4));
        } else if (p instanceof ParamSet.ReservedBankParams) {
            putBankRead(out, 0, ((ParamSet.ReservedBankParams) p).startAddr, ((ParamSet.ReservedBankParams) p).blockCount);
        } else if (p instanceof ParamSet.EpcBankParams) {
            putBankRead(out, 1, ((ParamSet.EpcBankParams) p).startAddr, ((ParamSet.EpcBankParams) p).blockCount);
        } else if (p instanceof ParamSet.TidBankParams) {
            ParamSet.TidBankParams tid = (ParamSet.TidBankParams) p;
            putParam(out, PID_BANK_READ + 2, toBytes(tid.startAddr, 2), toBytes(tid.blockCount, 1), toBytes(tid.bank, 1));
        } else if (p instanceof ParamSet.UserBankParams) {
            putBankRead(out, 3, ((ParamSet.UserBankParams) p).startAddr, ((ParamSet.UserBankParams) p).blockCount);
        } else if (p instanceof ParamSet.HexMaskParams) {
            putParam(out, PID_ACCESS_PASSWORD, ((ParamSet.HexMaskParams) p).mask);
        } else if (p instanceof WriteParams.PasswordParam) {
            putParam(out, PID_ACCESS_PASSWORD, ((WriteParams.PasswordParam) p).password);
        } else if (p instanceof LockParams.PasswordParam) {
            putParam(out, PID_ACCESS_PASSWORD, ((LockParams.PasswordParam) p).password);
        } else if (p instanceof InventoryResult) {
            for (Optional<InventoryResult.BankValue> bank : Arrays.asList(((InventoryResult) p).bank1,
                    ((InventoryResult) p).bank2, ((InventoryResult) p).bank3)) {
                if (bank.isPresent()) {
                    putBankValue(out, bank.get().bankId, bank.get().startAddr, bank.get().value);
                }
            }
        } else if (p instanceof BankInfo) {
            putBankValue(out, ((BankInfo) p).getBankID(), ((BankInfo) p).getStartAddr(), ((BankInfo) p).getBankValue());
        } else if (p instanceof ParamSet.ProfileParam) {
            putParam(out, PID_PROFILE, toBytes(((ParamSet.ProfileParam) p).value, 1));
        } else if (p instanceof ParamSet.SessionParam) {
            putParam(out, PID_SESSION, toBytes(((ParamSet.SessionParam) p).value, 1));
        } else if (p instanceof ParamSet.TargetParam) {
            putParam(out, PID_TARGET, toBytes(((ParamSet.TargetParam) p).value, 1));
        } else if (p instanceof ParamSet.QParam) {
            putParam(out, PID_Q, toBytes(((ParamSet.QParam) p).q, 1));
        } else if (p instanceof ParamSet.QRangeParam) {
            ParamSet.QRangeParam range = (ParamSet.QRangeParam) p;
            putParam(out, PID_Q_RANGE, toBytes(range.maxQ, 1), toBytes(range.minQ, 1), toBytes(range.queryCycle, 1));
        }
    }

    private static void putAntennas(ByteArrayOutputStream out, List<Integer> ids) {
        out.write(ids.size());
        for (int id : ids) {
            out.write(id);
        }
    }

    private static void putCommands(ByteArrayOutputStream out, List<Command> commands) {
        for (Command command : commands) {
            putParam(out, command.getParams());
        }
    }

    private static Packet rfid(CommandCode mid, ByteArrayOutputStream payload) {
        return new Packet(TX_RFID, mid, payload == null ? null : payload.toByteArray());
    }

    /** Stops what the reader is doing. */
    public static Packet resetCommand() {
        return rfid(CommandCode.MID_STOP, null);
    }

    /** The RFID module's software version. */
    public static Packet versionCommand() {
        return rfid(CommandCode.MID_QUERY_RFID_INFO, null);
    }

    public static Packet hardwareVersionCommand() {
        return new Packet(TX_READER, CommandCode.MID_QUERY_READER_INFO, null);
    }

    public static Packet supportedRegionsCommand() {
        return new Packet(TX_READER, CommandCode.MID_GET_SUPPORT_FREQUENCY_BAND, null);
    }

    public static Packet rebootCommand() {
        return new Packet(TX_READER, CommandCode.MID_REBOOT_READER, null);
    }

    public static Packet bandQueryCommand() {
        return rfid(CommandCode.MID_QUERY_READER_RF_FREQ, null);
    }

    public static Packet hopTableQueryCommand() {
        return rfid(CommandCode.MID_QUERY_READER_WORK_FREQ, null);
    }

    public static Packet queryParamsCommand() {
        return rfid(CommandCode.MID_QUERY_EPC_BD_PARAM, null);
    }

    public static Packet temperatureCommand() {
        return rfid(CommandCode.MID_QUERY_RFID_TEMP, null);
    }

    public static Packet antennaPowerQueryCommand() {
        return rfid(CommandCode.MID_QUERY_READER_POWER, null);
    }

    /** Antennas | read mode | parameters. */
    public static Packet readCommand(ParamSet paramSet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putAntennas(out, paramSet.ids);
        out.write(paramSet.mode);
        putCommands(out, paramSet.commands);
        return rfid(CommandCode.MID_READ_EPC_TAG, out);
    }

    /** Antennas | bank | start word (2) | data length | data | parameters. */
    public static Packet writeCommand(WriteParams params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putAntennas(out, params.ids);
        out.write(params.bank);
        out.write(toBytes(params.startAddr, 2), 0, 2);
        out.write(params.data.length);
        out.write(params.data, 0, params.data.length);
        putCommands(out, params.commands);
        return rfid(CommandCode.MID_WRITE_EPC_TAG, out);
    }

    /** Antennas | kill password | parameters. */
    public static Packet killCommand(KillParams params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putAntennas(out, params.codes);
        putParam(out, PID_KILL_PASSWORD, params.password);
        putCommands(out, params.commands);
        return rfid(CommandCode.MID_KILL_EPC_TAG, out);
    }

    /** Antennas | bank | lock type | parameters. */
    public static Packet lockCommand(LockParams params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putAntennas(out, params.codes);
        out.write(params.bank);
        out.write(params.type);
        putCommands(out, params.commands);
        return rfid(CommandCode.MID_LOCK_EPC_TAG, out);
    }

    /** The bank values that a tag must match; an empty value clears the filter. */
    public static Packet filterCommand(InventoryResult filter) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putParam(out, filter);
        return rfid(CommandCode.MID_CFG_FILTER, out);
    }

    public static Packet paramCommand(ParamSet paramSet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putCommands(out, paramSet.commands);
        return rfid(CommandCode.MID_CFG_EPC_BD_PARAM, out);
    }

    public static Packet regionCommand(FrequencyBand band) {
        return new Packet(TX_RFID, CommandCode.MID_CFG_READER_RF_FREQ, new byte[]{band.value()});
    }

    /** Hop mode | one channel index a byte. */
    public static Packet setFrequencyCommand(FrequencyParams params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(params.mode.ordinal());
        for (int frequency : params.frequencies) {
            out.write(frequency);
        }
        return rfid(CommandCode.MID_CFG_READER_WORK_FREQ, out);
    }

    /** Antenna | read power (2) | write power (2), for each antenna. */
    public static Packet antennaPowerCommand(AntennaPower[] powers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (AntennaPower power : powers) {
            out.write(power.antennaId);
            out.write(toBytes(power.readPower, 2), 0, 2);
            out.write(toBytes(power.writePower, 2), 0, 2);
        }
        return rfid(CommandCode.MID_CFG_READER_POWER, out);
    }

    /**
     * A block of the reader software: offset (4) | data. Offset 0 without data starts the
     * transfer and -1 ends it; the reply echoes the offset, then a result code.
     */
    public static Packet firmwareBlock(int offset, byte[] block) {
        return upgradeBlock(CommandCode.MID_SOFT_UPGRADE, offset, block);
    }

    /** The same for the baseband software. */
    public static Packet firmwareBlockAlt(int offset, byte[] block) {
        return upgradeBlock(CommandCode.MID_BD_SOFT_UPGRADE, offset, block);
    }

    private static Packet upgradeBlock(CommandCode mid, int offset, byte[] block) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(toBytes(offset, 4), 0, 4);
        if (block != null) {
            out.write(block, 0, block.length);
        }
        return new Packet(CommandCode.CMD_TYPE_TX_UPGRADE.value(), mid, out.toByteArray());
    }

    public static FrequencyBand parseBand(Packet packet) throws ReaderException2 {
        return FrequencyBand.frequencyBand(packet.payload[0]);
    }

    /** One band id a byte; ids of no known band are left out. */
    public static List<FrequencyBand> parseBandList(Packet packet) {
        List<FrequencyBand> bands = new ArrayList<>();
        for (byte id : packet.payload) {
            try {
                bands.add(FrequencyBand.frequencyBand(id));
            } catch (ReaderException2 e) {
                // not a band of this SDK
            }
        }
        return bands;
    }

    /** Hop mode | one channel index a byte. */
    public static int[] parseHopTable(Packet packet) {
        int[] table = new int[packet.payload.length - 1];
        for (int i = 0; i < table.length; i++) {
            table[i] = packet.payload[i + 1] & 0xFF;
        }
        return table;
    }

    public static AntennaPower[] parseAntennaPower(Packet packet) {
        byte[] p = packet.payload;
        AntennaPower[] powers = new AntennaPower[p.length / 5];
        for (int i = 0; i < powers.length; i++) {
            int at = i * 5;
            powers[i] = new AntennaPower(p[at] & 0xFF, toInt(Arrays.copyOfRange(p, at + 1, at + 3)),
                    toInt(Arrays.copyOfRange(p, at + 3, at + 5)));
        }
        return powers;
    }

    public static String parseHardwareVersion(Packet packet) {
        return new String(packet.payload, StandardCharsets.US_ASCII);
    }

    public static String parseSoftwareVersion(Packet packet) {
        return new String(packet.payload, StandardCharsets.US_ASCII);
    }

    /** The Gen2 parameters, in paramCommand's form. */
    public static ParamSet parseParamSet(Packet packet) {
        ParamSet paramSet = new ParamSet();
        for (byte[] param : readParams(packet.payload, 0)) {
            int value = param.length > 1 ? param[1] & 0xFF : 0;
            switch (param[0]) {
                case PID_PROFILE: paramSet.add(new Command<>(new ParamSet.ProfileParam(value))); break;
                case PID_SESSION: paramSet.add(new Command<>(new ParamSet.SessionParam(value))); break;
                case PID_TARGET: paramSet.add(new Command<>(new ParamSet.TargetParam(value))); break;
                case PID_Q: paramSet.add(new Command<>(new ParamSet.QParam().withQ(value))); break;
                case PID_Q_RANGE:
                    if (param.length > 3) {
                        paramSet.add(new Command<>(new ParamSet.QRangeParam().withMaxQ(value)
                                .withMinQ(param[2] & 0xFF).withQueryCycle(param[3] & 0xFF)));
                    }
                    break;
                default: break;
            }
        }
        return paramSet;
    }

    /** One signed byte, in degrees Celsius. */
    public static float parseTemperature(Packet packet) {
        return packet.payload[0];
    }
}
