/*
 * Builds, sends and decodes command frames for a UHF RFID reader module over a ReaderChannel, and
 * drives its flash firmware upgrade. A command body is wrapped by buildOemPacket (ten lead bytes,
 * two-byte OEM code, body, additive checksum, 0xBB) and then by buildFrame (0xFF, length, opcode,
 * body, CRC-16). sendAndReceive writes the frame, and receiveFrame then waits up to 3000 ms for a
 * CRC-checked reply. parseResponse and ReaderResponse.getValue decode reply payloads from index 12
 * on. setParam and getParam share the params map, while InventoryResult parses streamed tag frames
 * from a ReceiveBuffer, using FlagBits to size each TagRecord's optional fields.
 */
package com.zenmelio;

import com.drarilor.inf.ReaderChannel;
import com.drarilor.inf.ReaderFault;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.norrilin.EventDispatcher;
import com.norrilin.HexUtil;
import com.norrilin.ModuleDetector;
import com.norrilin.ReaderErrorInfoException;
import com.norrilin.RegionCode;
import com.norrilin.SourceEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.Logger;

/**
 * Instances keep per-call state in params and busy and send everything through one transport;
 * receiveFrame is the only synchronized method.
 */
public class RfidReaderProtocol {
    private final int retryCount = 10;
    /**
     * Sixteen-entry lookup table used only by crc16, which indexes it with the top four bits of
     * the running CRC and so consumes each data byte in two 4-bit steps.
     */
    private static int[] CRC_TABLE = {0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, 0x8108, 0x9129,
            0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef};
    /**
     * Start-of-frame byte written at index 0 by buildFrame and buildShortCommand; receiveFrame and
     * InventoryResult look for the same value, as signed byte -1, when syncing on replies.
     */
    private byte header = (byte) 0xFF;
    private final byte trailer = (byte) 0xBB;
    int sectorSize = 64;
    int maxAntennaPower = 220;
    /**
     * Scratch map shared by setParam and getParam: each clears it and puts exactly one key before
     * buildParamFrames or buildReadFrames encode it, so nothing from an earlier call leaks into
     * the next request.
     */
    private Map<ParamKey, String> params = new HashMap();
    /**
     * Firmware chunk size in bytes for both upgradeApplication overloads; 128 bytes gives a word
     * count of 32, which fits the single byte FirmwareWriteBlock sends, and keeps the 134-byte
     * block body under the 255-byte limit of buildFrame's length byte.
     */
    int blockSize;
    /**
     * Opcode for frames carrying an OEM packet built from a CommandCode body; it has the same
     * value as FirmwareCommand.SLRMO_OP, which setParam, getParam and the quick-read commands use.
     */
    private final byte cmdPrefix = (byte) 0xAA;
    /**
     * OEM code that the CommandCode-based get and set methods put in front of their body, in place
     * of the OemCode values used by setParam, getParam and the quick-read commands.
     */
    private final short prefixWord = (short) 0xAA40;
    private final byte flagLow = 0;
    private final byte flagHigh = 1;
    /**
     * Quick-read flag: set by startQuicklyRead only after its frame was written, checked there to
     * refuse a second start, and cleared by quicklyStop in a finally block even when the stop
     * frame could not be sent.
     */
    boolean busy;
    /**
     * Four-byte value that parseResponse compares with bytes 14–17 of a RUNTOAPP reply; an exact
     * match yields Boolean.TRUE.
     */
    private final int okMagic = -1515890086;
    /**
     * Every frame is written to and every reply read from this channel; it is public and not
     * final, so it can be replaced between calls.
     */
    public ReaderChannel transport;

    /**
     * Only stores the channel and sets the firmware block size; no bytes are exchanged until a
     * command method runs.
     */
    public RfidReaderProtocol(ReaderChannel ch) {
        this.blockSize = 128;
        this.transport = ch;
    }

    /**
     * Table-driven CRC-16 over length bytes starting at offset, with the register preset to
     * 0xFFFF; it checks replies in receiveFrame and InventoryResult.checkCrc. For a reply ff 00 03
     * 00 00 c1 c2, receiveFrame runs it over the four bytes 00 03 00 00 and expects c1 and c2 to
     * equal the result's high and low bytes.
     */
    private static short crc16(byte[] data, int offset, int length) {
        int crc = 65535;

        for (int idx = offset; idx < offset + length; ++idx) {
            byte b = data[idx];
            // Each table step shifts four bits out of the top of the register and feeds the next
            // nibble in at the bottom; the & 0xffff drops what moved past bit 15, and the & 15
            // masks keep a negative byte's sign bits out of the nibble.
            int tmp = (CRC_TABLE[crc >> 12] ^ (crc << 4 | b >> 4 & 15)) & 0xffff;
            crc = (CRC_TABLE[tmp >> 12] ^ (tmp << 4 | b & 15)) & 0xffff;
        }

        return (short) crc;
    }

    /**
     * Joins exactly two bytes big-endian; any other length throws. The result is signed, so {0x80,
     * 0x00} gives -32768, which FlagBits and the tag parsers then use as a flag word or bit count.
     */
    private short bytesToShort(byte[] buf) throws Exception {
        if (buf.length != 2) {
            throw new Exception("ReverseToShort");
        } else {
            return (short) ((buf[0] & 255) << 8 | buf[1] & 255);
        }
    }

    /**
     * Returns the outgoing frame's CRC as {high, low}, computed bit by bit with crc16Step from
     * 0xFFFF over the length and opcode bytes and then the data.length - 5 bytes from index 3. In
     * a buildFrame array that span is exactly the body, leaving out the 0xFF start byte and the
     * two trailing CRC slots.
     */
    private byte[] computeCrcBytes(byte[] data) {
        short crc;
        crc = (short) 0xFFFF;
        crc = crc16Step(crc, data[1]);
        crc = crc16Step(crc, data[2]);
        // A zero length byte skips the body loop; for the five-byte frames of buildShortCommand
        // the loop would run zero times anyway. Example: a 21-byte frame covers bytes 1 and 2 and
        // then the 16 body bytes at indices 3–18.
        if (data[1] != 0) {
            for (int i = 0; i < data.length - 5; i++) {
                crc = (short) crc16Step(crc, data[i + 3]);
            }
        }
        byte byte1 = (byte) ((crc & 0xFF00) >> 8);
        byte byte2 = (byte) (crc & 0x00FF);
        return new byte[]{byte1, byte2};
    }

    /**
     * Fixed ten-byte lead that buildOemPacket puts before every OEM code, which is why a request
     * packet carries its OEM code at index 10 and its first body byte at index 12.
     */
    private Byte[] frameHeader() {
        Byte header[] = new Byte[]{0x4D, 0x6F, 0x64, 0x75, 0x6C, 0x65, 0x74, 0x65, 0x63, 0x68};
        return header;
    }

    /**
     * Renders each byte as two uppercase hex digits, padding a single digit with a leading 0:
     * {0x0A, (byte) 0xFF} becomes "0AFF"; an empty array gives an empty string.
     */
    public final String bytesToHex(byte[] bs) {
        StringBuffer sb = new StringBuffer(bs.length);
        for (int i = 0; i < bs.length; i++) {
            String s = Integer.toHexString(bs[i] & 0xff);
            if (s.length() < 2)
                sb.append(0);
            sb.append(s.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Sends the RESET body with type byte 1 under prefixWord and returns nothing on success. For
     * this body buildOemPacket yields 16 bytes (ten lead, AA 40, AA 01, checksum 0x95, BB), and
     * buildFrame turns them into a 21-byte frame starting FF 10 AA.
     */
    public void resetReader() throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.RESET.value());
        oemFrame.add((byte) 0x01); // 配置type
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1a");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Queries the profile with a fixed seven-byte frame written as is rather than built by
     * buildFrame; sendAndReceive still expects that frame's index-2 byte back as the reply opcode.
     * Only payload byte 2 is inspected.
     */
    public int getProfileId() throws ReaderErrorInfoException, ReaderFault, com.zenmelio.ReaderException {
        byte[] passwd = new byte[]{
                (byte) 0xff, (byte) 0x02, (byte) 0x6b, (byte) 0x05, (byte) 0x02, (byte) 0x3a, (byte) 0x6d
        };
        ReaderResponse rdcr = sendAndReceive(passwd);
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        } else {
            byte[] data = rdcr.getData();
            byte profileId = data[2];
            // 0x02 and any byte outside 0x10–0x15 both give -1 (the latter after a debug log);
            // inside the range the low nibble is returned, so 0x13 yields 3.
            if (profileId == 0x02) {
                return -1;
            } else {
                if (profileId >= 0x10 /* 16 */ && profileId <= 0x15 /* 21 */) {
                    return profileId & 0x0F;
                }
                Logger.debug("honRfid", "Invalid profile id.");
            }
        }
        return -1;
    }

    /**
     * Hex dump of bs[offset .. offset + length) in the same two-digit form as bytesToHex; a length
     * larger than the whole array returns an empty string instead of throwing. InventoryResult
     * uses it for its log lines.
     */
    public final String bytesToHexRange(byte[] bs, int offset, int length) {
        if (length > bs.length) {
            return "";
        }
        StringBuffer sb = new StringBuffer(length);
        for (int i = offset; i < (offset + length); i++) {
            String s = Integer.toHexString(bs[i] & 0xff);
            if (s.length() < 2)
                sb.append(0);
            sb.append(s.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Additive checksum: signed bytes are summed and only the low eight bits kept, which equals
     * the unsigned sum modulo 256; {0x01, (byte) 0xFF} gives 0x00. buildOemPacket applies it to
     * the OEM code and body only, not to the ten lead bytes.
     */
    private Byte sumBytes(Byte[] data) {
        int ret = 0;
        for (int i = 0; i < data.length; i++) {
            ret += data[i];
        }
        return (byte) (ret & 255);
    }

    /**
     * Big-endian join of one to four bytes, anything else throws; the three bytes {0x00, 0x01,
     * 0x02} give 258. Four bytes with the top bit set come out negative.
     */
    private int bytesToInt(byte[] buf) throws Exception {
        int value = 0;
        if (buf.length > 4 || buf.length < 1)
            throw new Exception("ReverseToInt");
        else {
            for (int i = 0; i < buf.length; i++) {
                value |= (buf[i] & 0xFF) << (8 * (buf.length - 1 - i));
            }
        }

        return value;
    }

    /**
     * Reads the frequency list with body 95 00. parseResponse returns an Integer both for the
     * not-set flag 90 and for flag 1 carrying one value, and either case yields an empty array;
     * any other reply is returned as the int[] parseResponse built.
     */
    public int[] getFrequencies() throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {

        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.FRENQENCY.value());
        oemFrame.add((byte) 0x00); // 获取频点信息
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1h");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
        Object ret = parseResponse(rdcr.getData());

        if (ret instanceof Integer) {
            return new int[0];
        } else {
            return (int[]) ret;
        }
    }

    /**
     * Bit-serial CRC-16 step for one outgoing byte, used by computeCrcBytes. For each of the eight
     * data bits, most significant first, the register's bit 15 is captured. The register then
     * shifts left with the data bit entering at bit 0, and 0x1021 is XORed in when the captured
     * bit was 1. Example: register 0xFFFF and data bit 0 give 0xFFFE ^ 0x1021 = 0xEFDF.
     */
    private short crc16Step(short crc, byte data) {
        byte oldData = (byte) 0x80;
        byte crcTemp[] = new byte[16];
        boolean crcTemp2[] = new boolean[16];

        for (int i = 0; i < 8; i++) {
            crcTemp[0] = (byte) ((crc & 0xFF00) >> 8);
            crcTemp[1] = (byte) (crc & 0x00FF);
            // After the two fill loops, slot j holds register bit 8 + j and slot 8 + k holds bit
            // k; the swap loops then reverse each half, which moves bit 15 into slot 0 for A15.
            for (int j = 0; j < 8; j++) {
                if (((crcTemp[0] >> j) & 0x01) == 1)
                    crcTemp2[j] = true;
                else
                    crcTemp2[j] = false;
            }
            for (int j = 8; j < 16; j++) {
                if (((crcTemp[1] >> (j - 8)) & 0x01) == 1)
                    crcTemp2[j] = true;
                else
                    crcTemp2[j] = false;
            }
            for (int j = 0; j < 4; j++) {
                boolean temp = crcTemp2[j];
                crcTemp2[j] = crcTemp2[7 - j];
                crcTemp2[7 - j] = temp;
            }
            for (int j = 8; j < 8 + 4; j++) {
                boolean temp = crcTemp2[j];
                crcTemp2[j] = crcTemp2[23 - j];
                crcTemp2[23 - j] = temp;
            }

            // Only slot 0, the register's bit 15, is read from the boolean array; it decides
            // whether the polynomial is applied after the shift.
            byte A15 = (byte) (crcTemp2[0] ? 1 : 0);

            // The compound shift narrows back to short, dropping the old bit 15 that A15 saved.
            crc <<= 1;
            byte temp = (byte) (data & oldData);
            if (temp != 0) {
                crc += 1;
            }

            if (A15 != 0) {
                crc = (short) (crc ^ 0X1021);
            }

            // Moves the mask to the next lower bit. 0x80 as a byte is negative, so >> 1 gives
            // 0xC0; clearing 0x80 leaves 0x40, and the later passes give 0x20 down to 0x01.
            oldData = (byte) ((oldData >> 1) & ~(0x80));
        }
        return (short) crc;
    }

    /**
     * Reads the single configured frequency with body 95 00 01; parseResponse answers flag 1 with
     * a 32-bit value from bytes 15–18, or with 90 when the reader reports the not-set flag.
     */
    public int getFrequencyChannel() throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.FRENQENCY.value());
        oemFrame.add((byte) 0x00); // 获取频点信息
        oemFrame.add((byte) 0x01);
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1f");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }

        int value = (int) parseResponse(rdcr.getData());
        // 90 is returned both for the not-set flag and for a stored value of 90, and either
        // becomes -1.
        if (value == 0x5A) {
            return  -1;
        } else {
            return value;
        }
    }

    /**
     * Reads the region with body 97 00 and returns the RegionCode that parseResponse maps from
     * payload byte 14; setRegion writes the same codes.
     */
    public Object getRegion() throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.REGION.value());
        oemFrame.add((byte) 0x00); // 获取region信息
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1k");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }

        Object ret = parseResponse(rdcr.getData());

        return ret;
    }

    /**
     * Reads antenna power with body 91 00; parseResponse picks a 4-, 17-, 36- or 68-element layout
     * from the reply length, or returns {90, 0, 0, 0} for the not-set flag.
     */
    public short[] getAntennaPower() throws ReaderErrorInfoException, ReaderFault, com.zenmelio.ReaderException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.ANTNPOWER.value());
        oemFrame.add((byte) 0x00); // 获取天线功率
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 16");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
        return (short[]) parseResponse(rdcr.getData());
    }

    /**
     * Big-endian split into four bytes, the inverse of bytesToIntAt: 0x01020304 becomes {1, 2, 3,
     * 4}. It is used for parameter values and for firmware addresses and word counts.
     */
    private byte[] intToBytes(int paramValue) {
        byte[] param = new byte[4];
        param[0] = (byte) ((paramValue >> 24 & 255));
        param[1] = (byte) ((paramValue >> 16 & 255));
        param[2] = (byte) ((paramValue >> 8 & 255));
        param[3] = (byte) (paramValue & 255);
        return param;
    }

    /**
     * Encodes the params entries as records of a two-byte key and a four-byte value, then cuts the
     * byte stream into 60-byte chunks plus one shorter remainder; setParam sends each chunk as its
     * own OEM_WRITE packet. 60 is a multiple of 6, so six-byte records are not split across
     * chunks. FREQUENCY's 50 records (300 bytes) become exactly five chunks.
     */
    private List<Byte[]> buildParamFrames() throws Exception {
        List<Byte[]> frames = new ArrayList<>();

        List<Byte> items = new ArrayList<>();
        // 一个数据包的大小
        int packetSize = 60;

        Iterator<Map.Entry<ParamKey, String>> iter;
        Map.Entry<ParamKey, String> entry;
        Byte itemsArray[];

        if (params.size() > 0) {

            iter = params.entrySet().iterator();
            // 一项一项的遍历
            while (iter.hasNext()) {
                entry = iter.next();
                ParamKey key = (ParamKey) entry.getKey();
                String val = (String) params.get(key);
                items.add((byte) ((key.value() & 0xFF00) >> 8));
                items.add((byte) (key.value() & 0x00FF));

                switch (key) {
                    case FREQUENCY:
                        String delim = ",";

                        // A comma anywhere makes the comma the separator, otherwise a single space
                        // is used; values are parsed as decimal, and a bad entry throws
                        // NumberFormatException out of setParam.
                        if (val.contains(","))
                            delim = ",";
                        else
                            delim = " ";
                        String[] items1 = val.split(delim);
                        // 添加第一个频点
                        byte[] paramValue = intToBytes((Integer.parseInt(items1[0])));

                        // The top byte is replaced with the 0xA5 marker that getValue looks for,
                        // so only 24 bits of each frequency survive: "915250" (0x0DF732) is sent
                        // as 04 13 A5 0D F7 32.
                        paramValue[0] = (byte) 0xa5;
                        for (int i = 0; i < paramValue.length; i++) {
                            items.add(paramValue[i]);
                        }
                        // 其余49个频点位置
                        for (int i = 1; i < 50; i++) {
                            // 再次添加，但是这次是和键值关联的
                            items.add((byte) (((key.value() + i) & 0xFF00) >> 8));
                            // Together with the first record, these keys run from 0x413 to 0x444,
                            // the same 50 keys getParam reads back for FREQUENCY; list entries
                            // past the 50th are not sent.
                            items.add((byte) ((key.value() + i) & 0x00FF));
                            int value = 0;
                            if (i < items1.length) { // 如果已经大于频点数  填充0即可
                                value = Integer.parseInt(items1[i]);
                            }
                            byte[] value2 = intToBytes(value);
                            // Unused slots stay 00 00 00 00 without the marker, which is how
                            // getValue tells them apart from real frequencies.
                            if (value != 0) {
                                value2[0] = (byte) 0xA5;
                            }
                            for (int j = 0; j < value2.length; j++) {
                                items.add(value2[j]);
                            }
                        }

                        break;
                    case BLUE_NAME:
                        // 首先填充一个特殊的标志a5a5,用于区分是读取蓝牙设备名称
                        int value = 0xa5a50000 | val.length();
                        // The first record carries 0xA5A5 in its upper half and the name length in
                        // the lower half. The length is taken before the cut to 16 characters, so
                        // a 20-character name is announced as 20 while at most 16 characters
                        // follow.
                        byte[] valueByte = intToBytes(value);
                        for (int i = 0; i < valueByte.length; i++) {
                            items.add(valueByte[i]);
                        }

                        if (val.length() > 16) {
                            val = val.substring(0, 16);
                        }
                        // 写入的数据是4字节一组，不足时用名称开头的字符补齐
                        if (val.length() % 4 != 0) {
                            // Pads by repeating the start of the name, and the tripled copy always
                            // has enough characters: "ABCDEF" (6 % 4 = 2) gains "AB" to become
                            // "ABCDEFAB", and "A" becomes "AAAA".
                            val = val + (val + val + val).substring(0, 4 - (val.length() % 4));
                        }
                        // Each group of four characters gets its own record at key 0x501, 0x502
                        // and so on, one past the marker record, so a 16-character name uses keys
                        // 0x501 to 0x504.
                        int ls = val.length() / 4;

                        for (int i = 0; i < ls; i++) {
                            // 再次添加，但是这次是和键值关联的
                            items.add((byte) (((key.value() + i + 1) & 0xFF00) >> 8)); // 因为头部已经添加了一个用于区分的特殊标志,
                            items.add((byte) (((key.value() + i + 1) & 0x00FF)));
                            // 实际名字还要后移一个
                            for (int j = 0; j < 4; j++) {
                                // The hex round trip keeps just the low eight bits of each char,
                                // so characters above 0xFF lose their upper byte.
                                String val16 = Integer.toHexString(val.charAt((i * 4) + j) & 0xff);
                                int byteInt = Integer.parseInt(val16, 16);
                                items.add((byte) byteInt);
                            }
                        }

                        break;
                    // Single-record keys: the string is parsed as a decimal int and sent
                    // big-endian in one record, e.g. POWER "2700" becomes 04 10 00 00 0A 8C.
                    case XBUPDA:
                    case RFU:
                    case APP_SIGN:
                    case POWER:
                    case WORK_MODE:
                    case TIMEOUT:
                    case SELECT_OPTION:
                    case SELECT_ADDRESS:
                    case SELECT_LENGTH:
                    case REGION:
                    case HIGH_RSSI:
                    case SESSION:
                    case SENDTIME:
                    case READ_BANK:
                    case READ_ADDRESS:
                    case READ_LENGTH:
                    case READ_PASSWORD:
                    case READ_MODE:
                        byte[] value1 = intToBytes((Integer.parseInt(val)));
                        for (int i = 0; i < value1.length; i++) {
                            items.add(value1[i]);
                        }
                        break;
                    // The hex string is right-padded with '0' to a multiple of eight digits, so
                    // each record carries four bytes: "ABCDEF123" (9 digits) gets seven zeros,
                    // yields 8 bytes and is sent in two records, keys 0x406 and 0x407.
                    case SELECT_FILTER_DATA:
                        if (val.length() % 8 != 0) {
                            int l = 8 - val.length() % 8; // 数据需要补齐
                            for (int i = 0; i < l; i++) {
                                val = val + "0";
                            }
                        }
                        // Non-hex characters make hexToBytes throw, which propagates out of
                        // setParam.
                        byte[] value3 = hexToBytes(val);

                        int ls3 = value3.length / 4;

                        for (int i = 0; i < ls3; i++) {
                            // The first group reuses the key bytes written before the switch;
                            // later groups add keys 0x407, 0x408 and so on.
                            if (i != 0) {
                                items.add((byte) (((key.value() + i) & 0xFF00) >> 8));
                                items.add((byte) ((key.value() + i) & 0x00FF));
                            }
                            items.add(value3[i * 4]);
                            items.add(value3[i * 4 + 1]);
                            items.add(value3[i * 4 + 2]);
                            items.add(value3[i * 4 + 3]);
                        }

                        break;
                    // -1 is sent as 0, and any other Q as 0x10000 | Q, so 4 becomes 00 01 00 04;
                    // getValue reverses this, returning -1 for 0 and otherwise the low byte.
                    case Q_VALUE:
                        int qValue = Integer.parseInt(val);
                        if (qValue == -1) {
                            qValue = 0;
                        } else {
                            qValue = 0x10000 | qValue;
                        }
                        byte[] valueByte3 = intToBytes(qValue);
                        for (int i = 0; i < valueByte3.length; i++) {
                            items.add(valueByte3[i]);
                        }
                        break;
                    // Maps the caller's 0–3 onto bit 16 and bit 0 of the value: 0 → 0x10000, 1 →
                    // 0x10001, 2 → 0, 3 → 1; other numbers are sent unchanged. getValue decodes
                    // the same two bits back to 0–3.
                    case TARGET:
                        int targetValue = Integer.parseInt(val);
                        if (targetValue != 0) {
                            if (targetValue == 1) {
                                targetValue = 0x10001;
                            } else if (targetValue == 2) {
                                targetValue = 0x0;
                            } else if (targetValue == 3) {
                                targetValue = 0x1;
                            }
                        } else {
                            targetValue = 0x10000;
                        }
                        byte[] valueByte4 = intToBytes(targetValue);
                        for (int i = 0; i < valueByte4.length; i++) {
                            items.add(valueByte4[i]);
                        }
                        break;

                    // Keys without a case here, RFU2 among them, get their two key bytes but no
                    // value bytes.
                    default:
                        break;
                }
            }
        }

        // Chunking example: 14 six-byte records make 84 bytes, which become one 60-byte chunk and
        // one 24-byte chunk; if no bytes were produced the list is empty.
        itemsArray = new Byte[items.size()];
        items.toArray(itemsArray);
        int ls = itemsArray.length / packetSize;
        for (int i = 0; i < ls; i++) {
            Byte[] frame = new Byte[packetSize];
            System.arraycopy(itemsArray, packetSize * i, frame, 0, packetSize);
            frames.add(frame);
        }
        ls = itemsArray.length % packetSize;
        if (ls != 0) {
            Byte[] frame = new Byte[ls];
            System.arraycopy(itemsArray, itemsArray.length - ls, frame, 0, ls);
            frames.add(frame);
        }

        return frames;
    }

    /**
     * Sends one of six prebuilt eight-byte frames, chosen by portNum 0 to 5, straight to the
     * reader. A portNum of 6 or more sends nothing and returns normally, and a negative one throws
     * ArrayIndexOutOfBoundsException.
     */
    public void selectAntenna(int portNum)
            throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {

        byte[][] cmdAntenna = new byte[][]{{-1, 3, -101, 5, 2, 16, -34, -8}, {-1, 3, -101, 5, 2, 17, -34, -7},
                {-1, 3, -101, 5, 2, 18, -34, -6}, {-1, 3, -101, 5, 2, 19, -34, -5}, {-1, 3, -101, 5, 2, 20, -34, -4},
                {-1, 3, -101, 5, 2, 21, -34, -3}};
        if (portNum < 6) {
            ReaderResponse rdcr = sendAndReceive(cmdAntenna[portNum]);
            if (rdcr.getStatus() != 0) {
                throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
            }
        }
    }

    /**
     * Big-endian int from four bytes at offset; throws when fewer than four bytes remain.
     * ReadResult uses it for the address at buf[3..6].
     */
    private int bytesToIntAt(byte[] array4, int offset) throws Exception {
        if (array4.length < offset + 4) {
            throw new Exception("BytesToInt");
        } else {
            return (array4[offset] & 255) << 24 | (array4[offset + 1] & 255) << 16 | (array4[offset + 2] & 255) << 8
                    | array4[offset + 3] & 255;
        }
    }

    /**
     * Two hex digits per byte, either case. An odd final digit is dropped because the length is
     * halved with rounding down, so "ABC" gives {0xAB}. Any unparsable pair is reported as the
     * generic "Data Format error" exception.
     */
    public final byte[] hexToBytes(String hstr) throws Exception {
        byte[] b = new byte[hstr.length() / 2];

        for (int i = 0; i < b.length; ++i) {
            try {
                int value = Integer.parseInt(hstr.substring(i * 2, i * 2 + 2), 16);
                b[i] = (byte) value;
            } catch (Exception e) {
                throw new Exception("Data Format error");
            }
        }

        return b;
    }

    /**
     * Blocks until one reply frame sits in data.buffer, polling the channel every 20 ms for at
     * most timeout ms while hunting for the 0xFF start byte. It then reads the rest by the length
     * byte, verifies the CRC and checks the opcode and status. On success it leaves readIndex at 5
     * and writeIndex just after the data. Any channel fault becomes a ReaderCommException carrying
     * the fault's message.
     */
    private synchronized void receiveFrame(int timeout, ReceiveBuffer data, int opcode) throws ReaderException {
        long beginTime = System.currentTimeMillis();
        boolean sofFound = false;
        int pos;
        while (true) {
            if (System.currentTimeMillis() - beginTime >= timeout) {
                break;
            }

            try {
                // The 20 ms pause comes before each read, so even a reply that is already waiting
                // costs one pause; an interrupt is only printed and the loop goes on.
                Thread.sleep(20L);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            try {
                this.transport.read(data.buffer, 0, 7);
            } catch (ReaderFault e) {
                throw new ReaderCommException(e.GetMessage());
            }

            Logger.info("honRfid", "FirmwareLoad_5300 bytes_Hexstr dataA:" + String.format("%02x", ((byte) (data.buffer[0] & 255))));

            // A 0xFF in position 0 means the seven bytes are aligned: start, length, opcode, two
            // status bytes and two more bytes.
            if (((byte) (data.buffer[0] & 255)) == -1) {
                sofFound = true;
                break;
            } else {
                // Only positions 1 to 5 are searched. When 0xFF is found at pos, the 7 - pos bytes
                // from there move to the front and pos more bytes are read behind them, so the
                // buffer again holds seven aligned bytes. For example, 0xFF at position 2 moves
                // five bytes and reads two.
                for (pos = 1; pos < 6; ++pos) {
                    Logger.debug("honRfid","FirmwareLoad_5300 bytes_Hexstr data:" + String.format("%02x", (data.buffer[pos])));
                    if (data.buffer[pos] == -1) {
                        int numBytesLeft = 7 - pos;
                        System.arraycopy(data.buffer, pos, data.buffer, 0, numBytesLeft);

                        try {
                            this.transport.read(data.buffer, numBytesLeft, pos);
                        } catch (ReaderFault e) {
                            throw new ReaderCommException(e.GetMessage());
                        }

                        sofFound = true;
                        break;
                    }
                }

                if (sofFound) {
                    break;
                }
            }
        }

        // Reached only when the deadline passed without a start byte being found.
        if (!sofFound) {
            transport.flush();
            throw new ReaderCommException(String.format("No FF Found"));
        } else {
            // The length byte counts data bytes only; the seven bytes already read cover start,
            // length, opcode, status and two more bytes, so exactly length further bytes complete
            // the frame. With length 2 the frame is 9 bytes.
            pos = data.buffer[1] & 255;
            if (pos != 0) {
                try {
                    transport.read(data.buffer, 7, pos);
                } catch (ReaderFault e) {
                    throw new ReaderCommException(e.GetMessage());
                }
            }

            // The CRC covers length, opcode, both status bytes and the data, pos + 4 bytes from
            // index 1, and is stored big-endian right after them: for length 2 that is indices
            // 1–6, with the CRC at 7 and 8.
            short crc = crc16(data.buffer, 1, pos + 4);
            if ((byte) (data.buffer[pos + 5] & 255) == (byte) (crc >> 8 & 255)
                    && (byte) (data.buffer[pos + 6] & 255) == (byte) (crc & 255)) {
                // A reply opcode of 47 is accepted for any command, alongside an exact echo of the
                // sent opcode; anything else fails.
                if (data.buffer[2] != (byte) opcode && data.buffer[2] != 47) {
                    throw new ReaderCommException(String.format(
                            "Device was reset externally.  Response opcode (%02x) did not match command (%02x)", opcode,
                            data.buffer[2]));
                } else {
                    int code = data.getUnsignedShort(3);
                    // A status whose high byte is 0x7F is treated as a reader assertion. Bytes 5–8
                    // give a number, and the remaining length - 4 data bytes are decoded as text
                    // with the platform charset; for length 20 that is 16 characters.
                    if ((code & '\u7f00') == 32512) {
                        int line = data.getInt32(5);
                        throw new ReaderFatalException(String.format("Reader assert 0x%x at %s:%d", code,
                                new String(data.buffer, 9, (data.buffer[1] & 255) - 4), line));
                    } else if (code != 0) {
                        throw new ReaderCodeException(code);
                    } else {
                        // On success the data region is buffer[5 .. 5 + length); sendAndReceive
                        // ignores these cursors and lets parseHeader copy straight from the
                        // buffer.
                        data.writeIndex = 5 + (data.buffer[1] & 255);
                        data.readIndex = 5;
                    }
                }
            } else {
                throw new ReaderCommException(String.format("Reader failed crc check.  Message crc %x %x data crc %x %x",
                        data.buffer[5 + (data.buffer[1] & 255)], data.buffer[6 + (data.buffer[1] & 255)], crc >> 8 & 255, crc & 255));
            }
        }
    }

    /**
     * One WRITEFLASH request body: flag byte, four-byte big-endian flash address, one-byte word
     * count, then the raw data. A 128-byte block gives 134 bytes with word count 32. Both upgrade
     * routines pass 0x00 as the flag for intermediate blocks and 0xFF for the last one.
     */
    private class FirmwareWriteBlock {
        int address;
        byte flag;
        int wordCount;
        byte[] data;

        public FirmwareWriteBlock(int paramFlag, int paramAddress, byte[] paramData) {
            this.address = paramAddress;
            this.flag = (byte) paramFlag;
            // Bytes beyond a multiple of four are still sent but not counted, and the count must
            // stay at or below 255 to fit the single byte toBytes writes.
            this.wordCount = paramData.length / 4;
            this.data = paramData;
        }

        /**
         * Serialises the fields in wire order; the address goes through the outer intToBytes, so
         * it is big-endian.
         */
        public Byte[] toBytes() {
            List<Byte> frames = new ArrayList();
            int i = 0;
            frames.add(this.flag);
            byte[] addBytes = intToBytes(this.address);

            for (i = 0; i < 4; ++i) {
                frames.add(addBytes[i]);
            }

            frames.add((byte) this.wordCount);

            for (i = 0; i < this.data.length; ++i) {
                frames.add(this.data[i]);
            }

            Byte[] frame = new Byte[frames.size()];
            frames.toArray(frame);
            return frame;
        }
    }

    /**
     * Whole-image check sent with CHECKFIRMWARE: the bytes are summed in four lanes by position
     * modulo 4, and each lane is reduced to its low eight bits. toBytes emits start address, word
     * count and those four lane bytes. Example: {1, 2, 3, 4, 5, 6, 7, 8} gives word count 2 and
     * checksum bytes 06 08 0A 0C.
     */
    private class FirmwareChecksum {
        int wordCount;
        byte[] checksumBytes;
        int startAddress;
        int sum3;
        int sum2;
        int sum1;
        int sum0;

        public FirmwareChecksum(int paramStartAddress, byte[] paramData) throws Exception {
            if (paramData.length / 4 >= 0 || paramData.length / 4 <= 32) {
                this.wordCount = paramData.length / 4;
                this.startAddress = paramStartAddress;

                // Bytes are added as signed values, but the low eight bits kept afterwards equal
                // those of the unsigned sum, so the sign does not change the result.
                for (int i = 0; i < paramData.length; ++i) {
                    if (i % 4 == 0) {
                        this.sum0 += paramData[i];
                    } else if (i % 4 == 1) {
                        this.sum1 += paramData[i];
                    } else if (i % 4 == 2) {
                        this.sum2 += paramData[i];
                    } else if (i % 4 == 3) {
                        this.sum3 += paramData[i];
                    }
                }

                this.checksumBytes = new byte[4];
                this.checksumBytes[0] = (byte) (this.sum0 & 255);
                this.checksumBytes[1] = (byte) (this.sum1 & 255);
                this.checksumBytes[2] = (byte) (this.sum2 & 255);
                this.checksumBytes[3] = (byte) (this.sum3 & 255);
            } else {
                throw new Exception("长度不对");
            }
        }

        /**
         * Produces a 12-byte body: four address bytes, four word-count bytes and the four lane
         * checksums. A 40960-byte image gives a word count of 10240 (00 00 28 00).
         */
        public Byte[] toBytes() {
            List<Byte> frames = new ArrayList();
            int i = 0;
            byte[] addrBytes = intToBytes(this.startAddress);

            for (i = 0; i < 4; ++i) {
                frames.add(addrBytes[i]);
            }

            byte[] sizeBytes = intToBytes(this.wordCount);

            for (i = 0; i < 4; ++i) {
                frames.add(sizeBytes[i]);
            }

            for (i = 0; i < 4; ++i) {
                frames.add(this.checksumBytes[i]);
            }

            Byte[] frame = new Byte[frames.size()];
            frames.toArray(frame);
            return frame;
        }
    }

    /**
     * Parsed reply to one command frame: parseHeader fills it from the raw receive buffer, getData
     * hands out the payload, and getValue decodes a getParam payload by key. A new instance
     * reports status -1 until parseHeader runs.
     */
    public class ReaderResponse {
        private byte[] tail;
        private byte[] data;
        private int header;
        private int status = -1;
        private int opcode;
        private int dataLength;

        /**
         * Decodes the payload of a getParam call; any non-zero status returns null. The key is
         * read from payload bytes 12–13, and each record's value from the four bytes after its
         * key, with records repeating every six bytes. An unmapped key makes ParamKey.valueOf
         * return null, and the switch then throws NullPointerException.
         */
        public Object getValue() throws Exception {
            if (this.status != 0)
                return null;
            ParamKey parkey = ParamKey.valueOf(data[12] << 8 | data[13]);
            List<Byte> tmpEpcList;
            switch (parkey) {
                // Walks 50 records, record k having its value at 14 + 6k; a record whose first
                // value byte is 0xA5 holds a 24-bit frequency in the next three bytes. Bytes A5 0D
                // F7 32 give 915250. Records without the marker are skipped, so the array can be
                // shorter than 50.
                case FREQUENCY:
                    List<Integer> freqList = new ArrayList<>();
                    for (int i = 1; i <= 50; i++) {
                        int pos = (i - 1) * 6;
                        // 0xA5 标记有效的频点
                        if ((data[pos + 14] & 0xFF) == 0xA5) {
                            freqList.add((data[pos + 15] & 0xFF) << 16 | (data[pos + 16] & 0xFF) << 8
                                    | data[pos + 17] & 0xFF);
                        }
                    }
                    Integer[] freqs = new Integer[freqList.size()];
                    freqList.toArray(freqs);
                    return freqs;
                // Takes every whole six-byte record after index 12 and joins their four value
                // bytes into one hex string; a 26-byte payload gives two records and 16 hex
                // digits.
                case SELECT_FILTER_DATA:
                    int groups = (data.length - 12) / 6;
                    List<Byte> filterList = new ArrayList<>();
                    for (int i = 1; i <= groups; i++) {
                        int pos = (i - 1) * 6;
                        filterList.add(data[pos + 14]);
                        filterList.add(data[pos + 15]);
                        filterList.add(data[pos + 16]);
                        filterList.add(data[pos + 17]);
                    }
                    Byte[] filterBytes = new Byte[filterList.size()];
                    byte[] filter = new byte[filterList.size()];
                    filterList.toArray(filterBytes);
                    for (int i = 0; i < filter.length; i++) {
                        filter[i] = filterBytes[i];
                    }
                    return bytesToHex(filter);
                // Inverse of setParam's encoding: a zero value means -1, otherwise the low byte is
                // Q.
                case Q_VALUE:
                    int qvalue = data[14] << 24 | data[15] << 16 | data[16] << 8 | data[17];
                    return qvalue == 0 ? -1 : qvalue & 0xFF;
                // Bit 16 set yields 0 or 1 and clear yields 2 or 3, each picked by bit 0, the
                // inverse of the TARGET mapping in buildParamFrames.
                case TARGET:
                    int tvalue = data[14] << 24 | data[15] << 16 | data[16] << 8 | data[17];

                    if ((tvalue & 0x10000) != 0) {
                        if ((tvalue & 0x01) == 0) {
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        if ((tvalue & 0x01) == 0) {
                            return 2;
                        } else {
                            return 3;
                        }
                    }
                // The length comes from the low half of the 0xA5A5 marker record's value. Name
                // bytes sit in four-byte groups at 20–23, 26–29, 32–35 and 38–41, each after a
                // two-byte key, so the offset grows by 2 per group. At most 16 raw bytes come
                // back, not a String.
                case BLUE_NAME:
                    int nameLength = (this.data[16] & 0xFF) << 8 | this.data[17] & 0xFF;
                    tmpEpcList = new ArrayList<>();
                    for (int i = 0; i < nameLength; i++) {
                        if ((i >= 0) && (i < 4)) {
                            tmpEpcList.add(data[i + 20]);
                        } else if ((i >= 4) && (i < 8)) {
                            tmpEpcList.add(data[i + 22]);
                        } else if ((i >= 8) && (i < 12)) {
                            tmpEpcList.add(data[i + 24]);
                        } else if ((i >= 12) && (i < 16)) {
                            tmpEpcList.add(data[i + 26]);
                        }
                    }
                    Byte[] epcBytesList = new Byte[tmpEpcList.size()];
                    tmpEpcList.toArray(epcBytesList);
                    byte[] epcHex = new byte[tmpEpcList.size()];
                    for (int i = 0; i < epcHex.length; i++) {
                        epcHex[i] = epcBytesList[i];
                    }
                    return epcHex;
                // Any other key returns its four value bytes as a big-endian int.
                default:
                    return data[14] << 24 | data[15] << 16 | data[16] << 8 | data[17] & 0xFF;
            }
        }

        public int getStatus() {
            return this.status;
        }

        public byte[] getData() {
            return data;
        }

        /**
         * Joins the current payload and mdata into a fresh array, treating a null on either side
         * as empty; getParam uses it to append each later reply's whole payload unchanged.
         */
        void appendData(byte[] mdata) {
            List<Byte> temp = new ArrayList<>();

            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    temp.add(data[i]);
                }
            }
            if (mdata != null) {
                for (int i = 0; i < mdata.length; i++) {
                    temp.add(mdata[i]);
                }
            }
            data = new byte[temp.size()];
            for (int i = 0; i < temp.size(); i++) {
                data[i] = temp.get(i);
            }
        }

        /**
         * Expects the layout receiveFrame produced: 0xFF at 0, length at 1, opcode at 2, status at
         * 3–4 and length data bytes from 5. tail takes the last two bytes of the whole array
         * passed in.
         */
        public void parseHeader(byte[] buf) {
            tail = new byte[2];
            this.header = buf[0];
            this.dataLength = buf[1] & 255;
            this.opcode = buf[2];
            // The bytes are not masked, but the result is still zero only when both status bytes
            // are zero, which is what the callers test.
            this.status = buf[3] << 8 | buf[4];
            this.data = new byte[this.dataLength];
            System.arraycopy(buf, 5, this.data, 0, this.dataLength);
            this.tail[0] = buf[buf.length - 2];
            this.tail[1] = buf[buf.length - 1];

        }
    }

    /**
     * Raw receive area with a read cursor and a write cursor, filled by receiveFrame for single
     * replies; the streaming InventoryResult constructor consumes it frame by frame and moves
     * leftovers to the front between calls.
     */
    static class ReceiveBuffer {
        /**
         * Ceiling for tooManySkipped; the eleventh skip reports true.
         */
        static final int MAX_SKIPPED = 10;
        byte[] buffer;
        int writeIndex;
        int readIndex;
        /**
         * When receiving began, and how long a partial frame may wait for the rest of it.
         */
        long startTime;
        int timeout;
        /**
         * Garbled data is skipped instead of failing the read, until more than MAX_SKIPPED pieces
         * have been skipped.
         */
        boolean skipErrors;
        int skipped;

        /**
         * Pre-increments, so counting starts at 1: calls one to ten return false, and the eleventh
         * and later calls return true. Nothing here resets the counter.
         */
        boolean tooManySkipped() {
            return ++skipped > MAX_SKIPPED;
        }

        ReceiveBuffer() {
            this(256);
        }

        ReceiveBuffer(int size) {
            this.buffer = new byte[size];
            // Starts the write cursor at 2 rather than 0; receiveFrame overwrites both cursors
            // after a good frame.
            this.writeIndex = 2;
        }

        /**
         * Big-endian value in 0–65535; 7F 01 gives 32513, which receiveFrame and InventoryResult
         * test against 0x7F00 for assertions.
         */
        int getUnsignedShort(int offset) {
            return (this.buffer[offset] & 255) << 8 | this.buffer[offset + 1] & 255;
        }

        /**
         * Big-endian 32-bit read; receiveFrame uses it at offset 5 for the number in a reader
         * assertion.
         */
        int getInt32(int offset) {
            return (this.buffer[offset] & 255) << 24 | (this.buffer[offset + 1] & 255) << 16
                    | (this.buffer[offset + 2] & 255) << 8 | this.buffer[offset + 3] & 255;
        }
    }

    // 这里定义的是标志位
    private class FlagBits {
        /**
         * Fixed byte count of the optional per-tag fields enabled by bits 0–7: bits 0, 1, 2 and 6
         * add one byte, bit 3 adds three, bit 4 adds four, and bits 5 and 7 add two, for at most
         * 15. TagRecord consumes the fields in that same bit order.
         */
        int lengthBytes;
        boolean bit5;
        boolean bit6;
        boolean bit4;
        boolean bit3;
        boolean bit7;
        boolean bit1;
        boolean bit0;
        boolean bit2;
        /**
         * The two flag bytes as a signed 16-bit number; only bits 0–7 are examined, so the sign
         * does not matter.
         */
        int bits;

        /**
         * Needs exactly two bytes; any other length throws from bytesToShort.
         */
        public FlagBits(byte[] data) throws Exception {
            bits = bytesToShort(data);
            parseBits();
        }

        // 统计各标志位对应的扩展数据总长度
        private void parseBits() {
            lengthBytes = 0;
            // Example: bits 0x009A (bits 1, 3, 4 and 7) give 1 + 3 + 4 + 2 = 10 bytes. val is a
            // single-bit mask of at most 128, so val > 0 is a plain bit test.
            for (int i = 0; i < 8; i++) {
                int val = bits & (1 << i);
                switch (i) {
                    case 0:
                        if (val > 0) {
                            bit0 = true;
                            lengthBytes +=1;
                        } else {
                            bit0 = false;
                        }
                        break;
                    case 1:
                        if (val > 0) {
                            bit1 = true;
                            lengthBytes +=1;
                        } else {
                            bit1 = false;
                        }
                        break;
                    case 2:
                        if (val > 0) {
                            bit2 = true;
                            lengthBytes +=1;
                        } else {
                            bit2 = false;
                        }
                        break;
                    case 3:
                        if (val > 0) {
                            bit3 =  true;
                            lengthBytes +=3;
                        } else {
                            bit3 = false;
                        }
                        break;
                    case 4:
                        if (val > 0) {
                            bit4 = true;
                            lengthBytes += 4;
                        } else {
                            bit4 = false;
                        }
                        break;
                    case 5:
                        if (val > 0) {
                            bit5 = true;
                            lengthBytes += 2;
                        } else {
                            bit5 = false;
                        }
                        break;
                    case 6:
                        if (val > 0) {
                            bit6 = true;
                            lengthBytes += 1;
                        } else {
                            bit6 = false;
                        }
                        break;
                    case 7:
                        if (val > 0) {
                            bit7 = true;
                            lengthBytes += 2;
                        } else {
                            bit7 = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        public boolean hasBit2() {
            return bit2;
        }

        /**
         * Bit 7's two bytes are the last fixed field and hold a bit count for a user-data block
         * that follows them, so the parsers read that count at lengthBytes - 2 and add count / 8
         * to the field length.
         */
        public boolean hasBit7() {
            return bit7;
        }
        public boolean hasBit3() {
            return bit3;
        }
        public int getLengthBytes() {
            return lengthBytes;
        }
        public boolean hasBit6() {
            return bit6;
        }
        public boolean hasBit5() {
            return bit5;
        }
        public boolean hasBit1() {
            return bit1;
        }
        public boolean hasBit0() {
            return bit0;
        }
        public boolean hasBit4() {
            return bit4;
        }
    }

    /**
     * Layout: ten lead bytes, OEM code high and low, the body, sumBytes over code plus body, then
     * 0xBB, making 14 bytes more than the body. resetReader's body AA 01 under code AA40 gives the
     * checksum (0xAA + 0x40 + 0xAA + 0x01) & 0xFF = 0x95.
     */
    private Byte[] buildOemPacket(int oemHead, Byte[] oemBody) {
        List<Byte> body = new ArrayList();
        List<Byte> oem = new ArrayList();
        body.add((byte)((oemHead & 0xFF00) >> 8)); // 写入OEM头部
        body.add((byte)(oemHead & 0x00FF));
        body.addAll(Arrays.asList(oemBody)); // 写入oem命令

        Byte[] oemByteArr = new Byte[body.size()];
        body.toArray(oemByteArr);
        body.add(sumBytes(oemByteArr)); // 计算oem校验
        body.add((byte) 0xbb); // 结束位

        oem.addAll(Arrays.asList(frameHeader())); // 添加包头
        oem.addAll(body);

        Byte[] frame = new Byte[oem.size()];
        oem.toArray(frame);

        return frame;
    }

    /**
     * Five-byte frame with no body: 0xFF, length 0, opcode, CRC high, CRC low; the CRC covers only
     * the length and opcode bytes. The upgrade routines use it for the bootloader entry and the
     * final jump commands.
     */
    private byte[] buildShortCommand(int paramOpcode) {
        byte[] frame = new byte[5];
        frame[0] = this.header;
        frame[1] = 0;
        frame[2] = (byte) paramOpcode;
        byte[] checkSum = computeCrcBytes(frame);
        frame[3] = checkSum[0];
        frame[4] = checkSum[1];
        return frame;
    }

    /**
     * Writes one parameter: buildParamFrames encodes the value string, and each 60-byte chunk goes
     * out as an OEM_WRITE packet in an SLRMO_OP frame. The first reply with a non-zero status
     * stops the loop with false, and any earlier chunks have already been sent. true means every
     * chunk was acknowledged. Errors in the value string and channel faults are thrown rather than
     * returned.
     */
    public boolean setParam(ParamKey key, String value)
            throws Exception {
        this.params.clear();
        this.params.put(key, value);
        List<Byte[]> items = buildParamFrames();

        for (int i = 0; i < items.size(); ++i) {
            Byte oemBody[] = items.get(i);
            Byte retPack[] = buildOemPacket(OemCode.OEM_WRITE.value(), oemBody);

            byte[] pack = buildFrame(FirmwareCommand.SLRMO_OP.value(), retPack);

            ReaderResponse oemData = new ReaderResponse();
            oemData = sendAndReceive(pack);

            if (oemData.getStatus() != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes cmd whole, then collects one reply into a fresh ReceiveBuffer with a 3000 ms limit,
     * expecting cmd[2] as the reply opcode, so every frame passed here must carry its opcode at
     * index 2. A non-zero reply status is raised inside receiveFrame as ReaderCodeException or
     * ReaderFatalException before parseHeader runs.
     */
    private ReaderResponse sendAndReceive(byte[] cmd) throws ReaderFault, ReaderException {
        ReaderResponse rdcr = new ReaderResponse();

        transport.write(cmd, 0, cmd.length);

        ReceiveBuffer data = new ReceiveBuffer();
        receiveFrame(3000, data, cmd[2] & 0xFF);

        rdcr.parseHeader(data.buffer);

        return rdcr;
    }

    /**
     * Reads one parameter. The map value set here is the number of consecutive keys to request: 50
     * for FREQUENCY (0x413–0x444), 8 for SELECT_FILTER_DATA (0x406–0x40D), 5 for BLUE_NAME
     * (0x500–0x504), otherwise 1. buildReadFrames turns these into 60-byte chunks of keys, each
     * sent as an OEM_READ packet. The caller decodes the merged result with getValue.
     */
    public ReaderResponse getParam(ParamKey key)
            throws Exception {
        this.params.clear();
        if (key == ParamKey.FREQUENCY) {
            this.params.put(key, "" + 50);
        } else if (key == ParamKey.SELECT_FILTER_DATA) {
            this.params.put(key, "" + 8);
        } else if (key == ParamKey.BLUE_NAME) {
            this.params.put(key, "" + 5); // 固定5组 获取名字
        } else {
            this.params.put(key, "" + 1);
        }

        ReaderResponse finalData = new ReaderResponse();
        ReaderResponse oemData = new ReaderResponse();
        List<Byte[]> items = buildReadFrames();

        for (int i = 0; i < items.size(); ++i) {
            Byte oemBody[] = items.get(i);
            Byte retPack[] = buildOemPacket(OemCode.OEM_READ.value(), oemBody);

            byte[] pack = buildFrame(FirmwareCommand.SLRMO_OP.value(), retPack);

            oemData = sendAndReceive(pack);
            // The first reply object becomes the result and later payloads are appended to it;
            // once a reply has a non-zero status, that reply is returned instead of the merged
            // one. FREQUENCY's 100 key bytes need two requests, of 60 and 40 bytes.
            if (i == 0) {
                finalData = oemData;
            } else {
                finalData.appendData(oemData.getData());
            }
            if (oemData.getStatus() != 0) {
                return oemData;
            }
        }

        return finalData;
    }

    /**
     * Builds the request stream for getParam: only the two-byte keys, with multi-record parameters
     * expanding into count consecutive keys, then the same 60-byte chunking as buildParamFrames,
     * i.e. 30 keys per request. Keys without a case, RFU2 among them, add nothing; a non-numeric
     * count throws NumberFormatException.
     */
    private List<Byte[]> buildReadFrames() throws Exception {
        List<Byte[]> frames = new ArrayList<>();
        List<Byte> items = new ArrayList<>();
        int packetSize = 60;


        if (this.params.size() > 0) {

            Iterator<Map.Entry<ParamKey, String>> iter = this.params.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<ParamKey, String> entry = iter.next();
                ParamKey key = entry.getKey();
                int idx = Integer.parseInt(this.params.get(key));

                switch (key) {
                    case SELECT_FILTER_DATA:
                        for (int i = 0; i < idx; i++) {
                            items.add((byte) (((key.value()+i) & 0xFF00) >> 8));
                            items.add((byte) ((key.value()+i) & 0x00FF));
                        }
                        break;
                    case FREQUENCY:
                        for (int i = 0; i < idx; i++) {
                            items.add((byte) (((key.value()+i) & 0xFF00) >> 8));
                            items.add((byte) ((key.value()+i) & 0x00FF));
                        }

                        break;
                    case BLUE_NAME:
                        for (int i = 0; i < idx; i++) {
                            items.add((byte) (((key.value()+i) & 0xFF00) >> 8));
                            items.add((byte) ((key.value()+i) & 0x00FF));
                        }

                        break;
                    case APP_SIGN:
                    case RFU:
                    case XBUPDA:
                    case POWER:
                    case WORK_MODE:
                    case TIMEOUT:
                    case SELECT_OPTION:
                    case SELECT_ADDRESS:
                    case SELECT_LENGTH:
                    case REGION:
                    case HIGH_RSSI:
                    case SESSION:
                    case SENDTIME:
                    case Q_VALUE:
                    case TARGET:
                    case READ_BANK:
                    case READ_ADDRESS:
                    case READ_LENGTH:
                    case READ_PASSWORD:
                    case READ_MODE:
                        items.add((byte) ((key.value() & 0xFF00) >> 8));
                        items.add((byte) (key.value() & 0x00FF));

                        break;

                    default:
                        break;
                }
            }
        }


        Byte itemsArray[] = new Byte[items.size()];
        items.toArray(itemsArray);
        int ls = itemsArray.length/packetSize;
        for(int i=0; i<ls; i++) {
            Byte[] frame = new Byte[packetSize];
            System.arraycopy(itemsArray, packetSize*i, frame, 0, packetSize);
            frames.add(frame);
        }
        ls = itemsArray.length%packetSize;
        if (ls != 0) {
            Byte[] frame = new Byte[ls];
            System.arraycopy(itemsArray, itemsArray.length-ls, frame, 0, ls);
            frames.add(frame);
        }

        return frames;
    }

    /**
     * Frame layout: 0xFF, body length, opcode, body, CRC high, CRC low, five bytes longer than the
     * body. The length is a single byte, so a body must stay within 255 bytes; the CRC from
     * computeCrcBytes covers length, opcode and body.
     */
    private byte[] buildFrame(int opcode, Byte[] body) {
        byte[] buf = new byte[5 + body.length];
        buf[0] = this.header;
        buf[1] = (byte) body.length;
        buf[2] = (byte) opcode;
        for (int i = 0; i < body.length; ++i) {
            buf[3 + i] = body[i];
        }

        byte[] checkSum = computeCrcBytes(buf);
        buf[3 + body.length] = checkSum[0];
        buf[4 + body.length] = checkSum[1];

        return buf;
    }

    /**
     * Flashes the file for the given module type: it enters the bootloader, streams blockSize-byte
     * WRITEFLASH blocks to consecutive addresses from the module's base, sends the CHECKFIRMWARE
     * lane checksum, waits five seconds and sends CarrytoProgram. Failing to enter the bootloader
     * throws. A block-loop exception or a non-zero checksum status only calls
     * listener.onUpdateFailed and returns. Progress goes to callback as a 0–1 fraction and to the
     * listener as whole-percent changes.
     */
    public void upgradeApplication(String path, EventDispatcher callback, ModuleDetector.ModuleType type, RfidFirmwareUpdateListener listener)
            throws Exception {
        File file = new File(path);
        InputStream inputStream = new FileInputStream(file);

        ReaderResponse oemData = new ReaderResponse();
        int fileSize = 0;
        int writeIndex = 0;
        byte[] data = null;

        // The bootloader step closes the stream on both a bad status and an exception before
        // rethrowing, so a failed entry leaves no file handle open.
        try {
            //进入bootloader
            oemData = sendAndReceive(buildShortCommand(FirmwareCommand.BOOTLOADER.value()));
            if (oemData.getStatus() != 0) {
                inputStream.close();
                throw new Exception("无法执行到bootloader");
            }
        } catch (Exception e1) {
            inputStream.close();
            throw e1;
        }

        fileSize = inputStream.available();
        data = new byte[fileSize];
        // Flash base address: one value for one module type and another for every other type; each
        // block address is this base plus the bytes already written.
        int offset = type == ModuleDetector.ModuleType.MODOULE_SLR5300 ? 0x08003000 : 0x00104000;
        int percent = 0;
        while (fileSize > 0) {
            try {
                byte[] block;
                // The last-block flag: a full block that is not the whole rest of the file is sent
                // with 0x00, while a full block that exactly finishes the file, or a short final
                // block, keeps 0xFF. A 300-byte file goes out as 128 (0x00), 128 (0x00) and 44
                // (0xFF).
                int sendOffset = 0xFF; // 最后一包为255
                if (fileSize >= blockSize) {
                    block = new byte[blockSize];
                    inputStream.read(block, 0, blockSize);
                    if (fileSize != blockSize)
                        sendOffset = 0x00;
                } else {
                    block = new byte[fileSize];
                    inputStream.read(block, 0, fileSize);
                    // A short final block must be a whole number of four-byte words; a 302-byte
                    // file fails here with 46 bytes left, after 256 bytes were already written.
                    if (fileSize % 4 != 0) {
                        Logger.debug("honRfid", "!!!!!!!! Firmware file length exception");
                        throw new Exception("File length exception!");
                    }
                }
                FirmwareWriteBlock firmwareWriteBlock = new FirmwareWriteBlock(sendOffset, offset + writeIndex, block);
                byte[] sendBuff = buildFrame(FirmwareCommand.WRITEFLASH.value(), firmwareWriteBlock.toBytes());

                Logger.info("honRfid", "FirmwareLoad_5300 bytes_Hexstr: " + bytesToHex(sendBuff));
                oemData = sendAndReceive(sendBuff);
                if (oemData.getStatus() != 0) {
                    Logger.debug("honRfid", "!!!!!!!! Failed to read firmware file.");
                    throw new Exception("Failed to update firmware: " + oemData.getStatus());
                }
                writeIndex += block.length;
                fileSize -= block.length;
                // data is still unfilled here and only its length is used: after 256 of 300 bytes
                // the fraction is about 0.853 and the listener gets 85, sent only when the whole
                // percent changes.
                callback.fireEvent(new SourceEvent((float) ((writeIndex) * 1.0 / data.length)));

                if (listener != null) {
                    int percent2 = (int) ((writeIndex) * 100.0f / data.length);
                    if (percent2 != percent) {
                        listener.onProgressChanged(percent2);
                        percent = percent2;
                    }
                }
            } catch (Exception e1) {
                // Any failure in the loop, including a bad block status, is logged and reported
                // once through the listener, and the method returns without throwing and without
                // the checksum step.
                Logger.debug("honRfid", "!!!!!!!! Firmware update failed!");
                e1.printStackTrace();
                if (listener != null) listener.onUpdateFailed();
                inputStream.close();
                return;
            }
        }

        inputStream.close();
        // The file is read a second time to fill data for the checksum, because the first pass
        // used up the stream block by block.
        inputStream = new FileInputStream(file);

        try {
            inputStream.read(data, 0, data.length);
            // The checksum covers the whole file, starting at the same base address the blocks
            // were written to.
            FirmwareChecksum firmwareChecksum = new FirmwareChecksum(offset, data);
            byte[] sendBuff = buildFrame(FirmwareCommand.CHECKFIRMWARE.value(), firmwareChecksum.toBytes());
            oemData = sendAndReceive(sendBuff);

            if (oemData.getStatus() != 0) {
                Logger.debug("honRfid", "!!!!!!!! Firmware update checksum failed!");
                if (listener != null) listener.onUpdateFailed();
                return;
            }

            // The five-second pause follows a successful checksum; the CarrytoProgram reply goes
            // through sendAndReceive, so only an exception from it stops the success events.
            Thread.sleep(5000);
            sendBuff = buildShortCommand(FirmwareCommand.CarrytoProgram.value());
            oemData = sendAndReceive(sendBuff);

            Logger.debug("honRfid", "\n======== Update finish successful ========\n");
            callback.fireEvent(new SourceEvent("Update finish:successful"));
            if (listener != null) listener.onUpdateFinished();
        } finally {
            inputStream.close();
        }
    }

    /**
     * Upgrade path with the base fixed at 0x08003000 and no listener: it measures the file, writes
     * APP_SIGN "0" through setParam, enters the bootloader, writes the blocks, sends the checksum,
     * waits five seconds and sends BOOLOADORAPP. Unlike the other overload, it throws every
     * failure to the caller.
     */
    public void upgradeApplication(String path, EventDispatcher callback)
            throws Exception {
        File file = new File(path);
        int size = 0;
        InputStream inputStream = new FileInputStream(file);

        try {
            // The first stream is opened only to measure the size with available() and is closed
            // straight away; the data array of that size is filled later for the checksum.
            size = inputStream.available();
        } catch (IOException e1) {
            throw e1;
        } finally {
            inputStream.close();
        }

        byte[] data = new byte[size];

        ReaderResponse oemData = new ReaderResponse();
        // Runs before the bootloader command; the upgrade goes on whatever setParam returns, and
        // only an exception from it stops the method.
        this.setParam(ParamKey.APP_SIGN, "0");

        try {
            oemData = sendAndReceive(buildShortCommand(FirmwareCommand.BOOTLOADER.value()));
            if (oemData.getStatus() != 0) {
                inputStream.close();
                throw new Exception("无法执行到bootloader");
            }
        } catch (Exception e1) {
            inputStream.close();
            throw e1;
        }

        Thread.sleep(500);
        // 读取大小后流已关闭，重新打开以读取升级文件
        inputStream = new FileInputStream(file);

        // Here offset is the absolute flash address of the next block, not a count of bytes
        // written.
        int offset = 0x08003000;
        int length = data.length;

        while (length > 0) {
            try {
                byte[] block;
                // Flag 0x00 for every block except the last, which gets 0xFF: a 256-byte file goes
                // out as 128 (0x00) and 128 (0xFF), and a 300-byte file as 128, 128 and 44 (0xFF).
                // A short last block whose length is not a multiple of four throws.
                int sendOffset = 0x00;
                if (length >= this.blockSize) {
                    block = new byte[this.blockSize];
                    inputStream.read(block, 0, this.blockSize);
                    if (length == this.blockSize)
                        sendOffset = 0xFF; // 最后一包为255
                } else {
                    block = new byte[length];
                    inputStream.read(block, 0, length);
                    if (length % 4 != 0) {
                        throw new Exception("升级文件长度错误");
                    } else
                        sendOffset = 0xFF; // 最后一包为255
                }

                FirmwareWriteBlock firmwareWriteBlock = new FirmwareWriteBlock(sendOffset, offset, block);

                byte[] sendBuff = buildFrame(FirmwareCommand.WRITEFLASH.value(), firmwareWriteBlock.toBytes());
                oemData = sendAndReceive(sendBuff);
                if (oemData.getStatus() != 0) {
                    throw new Exception("写升级文件失败 error:" + oemData.getStatus());
                }
                length -= block.length;
                offset += block.length;
                // offset advances by each block, so the fraction is bytes written over file size,
                // e.g. (0x08003100 - 0x08003000) / 300 ≈ 0.853 after two blocks.
                callback.fireEvent(new SourceEvent((float) ((offset - 0x08003000) * 1.0 / data.length)));
            } catch (Exception e1) {
                inputStream.close();
                throw e1;
            }
        }

        inputStream.close();
        inputStream = new FileInputStream(file);

        try {
            inputStream.read(data, 0, data.length);
            // Same lane checksum as the other overload, anchored at 0x08003000; a non-zero status
            // throws after the stream is closed.
            FirmwareChecksum firmwareChecksum = new FirmwareChecksum(0x08003000, data);

            byte[] sendBuff = buildFrame(FirmwareCommand.CHECKFIRMWARE.value(), firmwareChecksum.toBytes());

            oemData = sendAndReceive(sendBuff);
            if (oemData.getStatus() != 0) {
                inputStream.close();
                throw new Exception("校验升级文件失败");
            }
        } finally {
            inputStream.close();
        }
        Thread.sleep(5000);
        // The final jump uses BOOLOADORAPP rather than CarrytoProgram, and success is announced
        // through the callback once its reply arrives.
        byte[] sendBuff = buildShortCommand(FirmwareCommand.BOOLOADORAPP.value());
        oemData = sendAndReceive(sendBuff);
        callback.fireEvent(new SourceEvent("Update finish:successful"));

        return;
    }

    /**
     * Stops a running quick read with an empty-bodied QuicklyStop packet (14 bytes) in an SLRMO_OP
     * frame. busy is cleared whatever happens, and a channel fault becomes a
     * com.zenmelio.ReaderException.
     */
    public void quicklyStop(boolean skipResponse) throws com.zenmelio.ReaderException {
        ReaderResponse oemData = null;
        Byte[] passwd = new Byte[]{};
        Byte[] oemData_N = buildOemPacket(OemCode.QuicklyStop.value(), passwd);
        byte[] sendBuff = buildFrame(FirmwareCommand.SLRMO_OP.value(), oemData_N);

        try {
            // With skipResponse the frame is only written and no reply is awaited; otherwise a
            // non-zero status is thrown with the code in hex and decimal.
            if (skipResponse) {
                transport.write(sendBuff, 0, sendBuff.length);
            } else {
                oemData = new ReaderResponse();
                oemData = sendAndReceive(sendBuff);
            }
        } catch (ReaderFault e) {
            throw new com.zenmelio.ReaderException(e.GetMessage());
        } finally {
            busy = false;
        }

        if (!skipResponse && oemData != null) {
            if (oemData.getStatus() != 0) {
                throw new com.zenmelio.ReaderException(
                        String.format("ErrorCode:%x(16) %d(10)", oemData.status, oemData.status));
            }
        }
    }

    /**
     * Starts a quick read without waiting for a reply; results arrive later as streamed frames,
     * which InventoryResult flags as quicklyRead when their code matches. Body: timeout (2 bytes,
     * big-endian), start port, readCount (2 bytes, big-endian), then selectBytes, mask and
     * accessPassward as given. A timeout of 1000 starts 03 E8. The lists must be non-null and
     * total at most 236 bytes, so the 19-plus-lists-byte OEM packet fits buildFrame's length byte.
     */
    public void startQuicklyRead(short timeout, byte startPort, short readCount, List<Byte> selectBytes, List<Byte> mask, List<Byte> accessPassward) throws com.zenmelio.ReaderException {
        if (this.busy) throw new com.zenmelio.ReaderException("MT_OP_EXECING");
        List<Byte> items = new ArrayList<>();

        items.add((byte) (((timeout) & 0xFF00) >> 8));
        items.add((byte) (timeout & 0x00FF));

        items.add(startPort);

        items.add((byte) (((readCount) & 0xFF00) >> 8));
        items.add((byte) (readCount & 0x00FF));

        items.addAll(selectBytes);
        items.addAll(mask);
        items.addAll(accessPassward);

        Byte[] oemData_N = new Byte[items.size()];
        items.toArray(oemData_N);

        Byte[] retPack = buildOemPacket(OemCode.QuicklyRead.value(), oemData_N);
        byte[] sendBuff = buildFrame(FirmwareCommand.SLRMO_OP.value(), retPack);
        try {
            this.transport.write(sendBuff, 0, sendBuff.length);
        } catch (ReaderFault e1) {
            throw new com.zenmelio.ReaderException(e1.GetMessage());
        }
        // busy is set only after a successful write, so a failed start leaves the instance free
        // for another attempt.
        this.busy = true;
    }

    /**
     * Decodes a CommandCode reply payload: the echoed command at index 12 picks the case, and
     * index 14 usually carries a flag, where 90 (0x5A, the byte the setters send for useDefault)
     * means not set. Return types differ by case: short[], Integer, int[], RegionCode or Boolean,
     * or null for unhandled flags or commands. A command byte unknown to CommandCode.valueOf gives
     * null, and switching on it throws NullPointerException.
     */
    protected Object parseResponse(byte[] data) {
        CommandCode command = CommandCode.valueOf(data[12] & 0xff);
        Integer notSet = 90;
        int pos = 18;
        switch (command) {
            // Antenna power: not set gives {90, 0, 0, 0}; otherwise the number of bytes from index
            // 14 on chooses the layout. Records are seven bytes each: a port, then three
            // big-endian 16-bit values in the order setAntennaPower writes read power, write power
            // and settling time.
            case ANTNPOWER: {
                byte flag = data[14];
                if (flag == 90) {
                    return new short[]{90, 0, 0, 0};
                }
                // 24–59 bytes: the flag goes in slot 0, and four values per record from index 15
                // fill a 17-element array with room for four records; a 43-byte payload holds
                // exactly four.
                if (data.length - 14 >= 24 && data.length - 14 < 60) {
                    short[] powers = new short[17];
                    powers[0] = (short) flag;
                    int idx = 1;
                    int start = 15;
                    do {
                        powers[idx] = (short) data[start];
                        powers[idx + 1] = (short) ((data[start + 1] & 0xff) << 8 | data[start + 2] & 0xff);
                        powers[idx + 2] = (short) ((data[start + 3] & 0xff) << 8 | data[start + 4] & 0xff);
                        powers[idx + 3] = (short) ((data[start + 5] & 0xff) << 8 | data[start + 6] & 0xff);
                        idx += 4;
                        start += 7;
                        // After the third record, the three values of records two and three trade
                        // places while their port bytes stay, mirroring the exchange of ports 2
                        // and 3 that setAntennaPower makes for four antennas.
                        if (idx == 13) {
                            // 交换第2和第3个天线的数值
                            short tmp = powers[6];
                            powers[6] = powers[10];
                            powers[10] = tmp;
                            short tmp1 = powers[7];
                            powers[7] = powers[11];
                            powers[11] = tmp1;
                            short tmp2 = powers[8];
                            powers[8] = powers[12];
                            powers[12] = tmp2;
                        }
                    } while (start < data.length);
                    return powers;
                }
                // 60–99 bytes: slots 1–3 take bytes 15–17 as they are and records start at 18,
                // filling a 36-element array; 116 or more uses the same scheme with 68 elements.
                // Lengths of 100–115 or below 24 fall through to the four-element read below.
                if (data.length - 14 >= 60 && data.length - 14 < 100) {
                    short[] powers = new short[36];
                    powers[0] = (short) flag;
                    powers[1] = (short) data[15];
                    powers[2] = (short) data[16];
                    powers[3] = (short) data[17];
                    int idx = 4;
                    do {
                        powers[idx] = (short) data[pos];
                        powers[idx + 1] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff);
                        powers[idx + 2] = (short) ((data[pos + 3] & 0xff) << 8 | data[pos + 4] & 0xff);
                        powers[idx + 3] = (short) ((data[pos + 5] & 0xff) << 8 | data[pos + 6] & 0xff);
                        idx += 4;
                        pos += 7;
                    } while (pos < data.length);
                    return powers;
                }
                if (data.length - 14 >= 116) {
                    short[] powers = new short[68];
                    powers[0] = (short) flag;
                    powers[1] = (short) data[15];
                    powers[2] = (short) data[16];
                    powers[3] = (short) data[17];
                    int idx = 4;
                    do {
                        powers[idx] = (short) data[pos];
                        powers[idx + 1] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff);
                        powers[idx + 2] = (short) ((data[pos + 3] & 0xff) << 8 | data[pos + 4] & 0xff);
                        powers[idx + 3] = (short) ((data[pos + 5] & 0xff) << 8 | data[pos + 6] & 0xff);
                        idx += 4;
                        pos += 7;
                    } while (pos < data.length);
                    return powers;
                }
                // Fallback: a single record, with the port at 17 and three 16-bit values from 18
                // to 23.
                short[] powers = new short[4];
                powers[0] = (short) data[17];
                powers[1] = (short) ((data[18] & 0xff) << 8 | data[19] & 0xff);
                powers[2] = (short) ((data[20] & 0xff) << 8 | data[21] & 0xff);
                powers[3] = (short) ((data[22] & 0xff) << 8 | data[23] & 0xff);
                return powers;
            }
            // Frequency: not set gives 90, and flag 1 a single big-endian value from bytes 15–18
            // as an Integer. Any other flag gives an int[] of every four-byte group starting at
            // index 14 itself, so the flag byte is the top byte of the first value.
            case FRENQENCY: {
                byte flag = data[14];
                if (flag == 90) {
                    return notSet;
                }
                if (flag == 1) {
                    return (data[15] & 0xff) << 24 | (data[16] & 0xff) << 16 | (data[17] & 0xff) << 8 | data[18] & 0xff;
                }
                List<Integer> freqList = new ArrayList<>();
                for (int i = 14; i < data.length; i += 4) {
                    freqList.add((data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16
                            | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff);
                }
                int[] freqs = new int[freqList.size()];
                for (int i = 0; i < freqList.size(); i++) {
                    freqs[i] = freqList.get(i);
                }
                return freqs;
            }
            case BAUDRATE: {
                return (data[14] & 0xff) << 24 | (data[15] & 0xff) << 16 | (data[16] & 0xff) << 8 | data[17] & 0xff;
            }
            // Gen2 settings: after the not-set check, flag 5 selects the parameter by byte 15 and
            // decodes byte 16 and, for target and Q, also byte 17; other flags and parameters
            // leave the switch and return null.
            case PROTOCOL: {
                byte flag = data[14];
                if (flag == 90) {
                    return notSet;
                }
                if (flag == 5) {
                    switch (Gen2Param.valueOf(data[15])) {
                        case Gen2_Session:
                            return (int) data[16];
                        // Target decodes the two bytes setGen2Param writes: 00 00 → 2, 00 01 → 3,
                        // non-zero then 00 → 0, non-zero then non-zero → 1.
                        case Gen2_Target:
                            if (data[16] == 0) {
                                if (data[17] == 0) {
                                    return 2;
                                }
                                return 3;
                            }
                            if (data[17] == 0) {
                                return 0;
                            }
                            return 1;
                        case Gen2_M:
                            return data[16] & 0xff;
                        // Q: a first byte of 0 means -1, otherwise the second byte is Q.
                        case Gen2_Q:
                            if (data[16] == 0) {
                                return -1;
                            }
                            return data[17] & 0xff;
                        default:
                            break;
                    }
                }
                break;
            }
            // Reader config: flag 1 returns byte 16 as a signed int; the not-set test masks the
            // flag, which gives the same answer as the signed comparisons used elsewhere for 90.
            case READERCONFIG: {
                byte flag = data[14];
                if ((flag & 0xff) == 90) {
                    return notSet;
                }
                if (flag == 1) {
                    return (int) data[16];
                }
                break;
            }
            // Region codes: 1 and 90 (not set) map to NA, 6 to China, 8 to Europe3, 10 to China2,
            // 3 to Korea, 5 to Unknown, 4 to IN, and any other byte to OPEN.
            case REGION: {
                byte regionCode = data[14];
                if (regionCode == 1) {
                    return RegionCode.NA;
                }
                if (regionCode == 6) {
                    return RegionCode.China;
                }
                if (regionCode == 8) {
                    return RegionCode.Europe3;
                }
                if (regionCode == 10) {
                    return RegionCode.China2;
                }
                if (regionCode == 90) {
                    return RegionCode.NA;
                }
                if (regionCode == 3) {
                    return RegionCode.Korea;
                }
                if (regionCode == 5) {
                    return RegionCode.Unknown;
                }
                if (regionCode == 4) {
                    return RegionCode.IN;
                }
                return RegionCode.OPEN;
            }
            case RUNTOAPP: {
                int sign = (data[14] & 0xff) << 24 | (data[15] & 0xff) << 16 | (data[16] & 0xff) << 8 | data[17] & 0xff;
                if (sign == okMagic) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Writes per-antenna power: body 91 01 LEN 91 04, then for each antenna a port byte and the
     * read power, write power and settling time as converted by HexUtil.shortToBytes; useDefault
     * sends 91 01 5A instead. writePowers and settlingTimes need at least as many entries as
     * readPowers.
     */
    public void setAntennaPower(short[] readPowers, short[] writePowers, short[] settlingTimes, boolean useDefault)
            throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.ANTNPOWER.value());
        oemFrame.add((byte) 0x01);
        if (useDefault) {
            oemFrame.add((byte) 0x5A);
        } else {
            oemFrame.add((byte) 0x00); // 数据长度，组装完成后填入
            oemFrame.add((byte) 0x91);
            oemFrame.add((byte) 0x04);
            // With exactly four entries the ports go out in the order 1, 3, 2, 4; any other count
            // numbers them i + 1.
            for (int i = 0; i < readPowers.length; i++) {
                // 4天线时第2、3个端口号互换
                if (i == 1 && readPowers.length == 4) {
                    oemFrame.add((byte) (i + 2));
                } else if (i == 2 && readPowers.length == 4) {
                    oemFrame.add((byte) i);
                } else {
                    oemFrame.add((byte) (i + 1));
                }
                byte[] readBytes = HexUtil.shortToBytes(readPowers[i]);
                for (int j = 0; j < readBytes.length; j++) {
                    oemFrame.add(readBytes[j]);
                }
                byte[] writeBytes = HexUtil.shortToBytes(writePowers[i]);
                for (int j = 0; j < writeBytes.length; j++) {
                    oemFrame.add(writeBytes[j]);
                }
                byte[] settlingBytes = HexUtil.shortToBytes(settlingTimes[i]);
                for (int j = 0; j < settlingBytes.length; j++) {
                    oemFrame.add(settlingBytes[j]);
                }
            }
            // Fills the placeholder at index 2 with the count of bytes after the first four, i.e.
            // the 0x04 byte plus all antenna records. If shortToBytes yields two bytes, each
            // record is seven bytes, so four antennas give 33 entries and a length of 29.
            oemFrame.set(2, (byte) (oemFrame.size() - 4));
        }
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 5");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Writes the region as one code byte after 97 01, using the codes parseResponse decodes;
     * useDefault sends 0x5A instead.
     */
    public void setRegion(RegionCode region, boolean useDefault)
            throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.REGION.value());
        oemFrame.add((byte) 0x01);
        // The region codes are those that the REGION read decodes.
        if (useDefault) {
            oemFrame.add((byte) 0x5A);
        } else if (region == RegionCode.NA) {
            oemFrame.add((byte) 1);
        } else if (region == RegionCode.China) {
            oemFrame.add((byte) 6);
        } else if (region == RegionCode.Europe3) {
            oemFrame.add((byte) 8);
        } else if (region == RegionCode.China2) {
            oemFrame.add((byte) 10);
        } else if (region == RegionCode.Korea) {
            oemFrame.add((byte) 3);
        } else if (region == RegionCode.IN) {
            oemFrame.add((byte) 4);
        } else {
            // Regions without a code of their own, OPEN and Unknown among them, are sent as 1, the
            // NA code.
            oemFrame.add((byte) 1);
        }
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1j");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Writes a frequency list: 95 01, a length byte, 0x95 and each frequency as converted by
     * HexUtil.intToBytes; useDefault sends 95 01 5A instead. An empty array sends a zero length
     * and no values.
     */
    public void setFrequencies(int[] frequencies, boolean useDefault)
            throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.FRENQENCY.value());
        oemFrame.add((byte) 0x01);
        if (useDefault) {
            oemFrame.add((byte) 0x5A);
        } else {
            // The length byte counts four bytes per frequency and is cut to eight bits, so at most
            // 63 frequencies keep it correct, and buildFrame's 255-byte body limit applies as
            // well.
            oemFrame.add((byte) (frequencies.length * 4));
            oemFrame.add((byte) 0x95);
            for (int i = 0; i < frequencies.length; i++) {
                byte[] freqBytes = HexUtil.intToBytes(frequencies[i]);
                for (int j = 0; j < freqBytes.length; j++) {
                    oemFrame.add(freqBytes[j]);
                }
            }
        }
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1i");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Writes one frequency: 95 01 05 95 01, then the value. The 0x01 before the value is the
     * single-value flag that parseResponse answers with a 32-bit read, and the length 5 counts
     * that flag plus the four value bytes HexUtil.intToBytes is expected to give.
     */
    public void setFrequencyChannel(int frequency, boolean useDefault)
            throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.FRENQENCY.value());
        oemFrame.add((byte) 0x01);
        if (useDefault) {
            oemFrame.add((byte) 0x5A);
        } else {
            oemFrame.add((byte) 0x05);
            oemFrame.add((byte) 0x95);
            oemFrame.add((byte) 0x01);
            byte[] freqBytes = HexUtil.intToBytes(frequency);
            for (int i = 0; i < freqBytes.length; i++) {
                oemFrame.add(freqBytes[i]);
            }
        }
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1g");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Writes one reader option: 9A 01 01, the option code and the value cut to one byte, so option
     * 4 with value 1 gives 9A 01 01 04 01; useDefault sends 9A 01 5A.
     */
    public void setReaderConfig(AntennaOption option, int value, boolean useDefault)
            throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.READERCONFIG.value());
        oemFrame.add((byte) 0x01);
        if (useDefault) {
            oemFrame.add((byte) 0x5A);
        } else {
            oemFrame.add((byte) 0x01);
            oemFrame.add((byte) option.value());
            oemFrame.add((byte) value);
        }
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1e");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Reads one reader option with body 9A 00 01 plus the option code; the reply goes through
     * parseResponse's READERCONFIG case.
     */
    public int getReaderConfig(AntennaOption option)
            throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.READERCONFIG.value());
        oemFrame.add((byte) 0x00);
        oemFrame.add((byte) 0x01);
        oemFrame.add((byte) option.value());
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1d");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
        // parseResponse returns data[16] for flag 1 and 90 for not set; any other flag gives null,
        // and the Integer unboxing then throws NullPointerException. The 0x5A branch returns the
        // same number either way, so a stored 90 and not set look alike.
        int value = (Integer) parseResponse(rdcr.getData());
        if (value == 0x5A) {
            return 0x5A;
        }
        return value;
    }

    /**
     * Writes one Gen2 setting: 9B 01 05, the parameter code, then one or two value bytes depending
     * on the parameter; useDefault sends 9B 01 5A. Q = 4 gives 9B 01 05 12 01 04.
     */
    public void setGen2Param(Gen2Param param, int value, boolean useDefault)
            throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.PROTOCOL.value());
        oemFrame.add((byte) 0x01);
        if (useDefault) {
            oemFrame.add((byte) 0x5A);
        } else {
            oemFrame.add((byte) 0x05);
            oemFrame.add((byte) param.value());
            switch (param) {
                case Gen2_Session:
                case Gen2_M:
                    oemFrame.add((byte) value);
                    break;
                case Gen2_Target:
                    // Target 0 and 1 go out as 01 00 and 01 01, 2 as 00 00, and any other value as
                    // 00 01; parseResponse maps these back to 0–3.
                    if (value != 0 && value != 1) {
                        oemFrame.add((byte) 0x00);
                        if (value == 2) {
                            oemFrame.add((byte) 0x00);
                            break;
                        }
                        oemFrame.add((byte) 0x01);
                        break;
                    }
                    oemFrame.add((byte) 0x01);
                    oemFrame.add((byte) value);
                    break;
                case Gen2_Q:
                    // Q -1 sends the single byte 00, and any other Q sends 01 followed by Q's low
                    // byte.
                    if (value == -1) {
                        oemFrame.add((byte) 0x00);
                        break;
                    }
                    oemFrame.add((byte) 0x01);
                    oemFrame.add((byte) value);
                    break;
                default:
                    break;
            }
        }
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1c");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    /**
     * Reads one Gen2 setting with body 9B 00 05 plus the parameter code, decoded by
     * parseResponse's PROTOCOL case. Target comes back as 0–3 and Q as -1 or its value. Any reply
     * the decoder does not handle gives null, which the Integer unboxing turns into
     * NullPointerException.
     */
    public Object getGen2Param(Gen2Param param)
            throws ReaderFault, com.zenmelio.ReaderException, ReaderErrorInfoException {
        List<Byte> oemFrame = new ArrayList<>();
        // 组装OEM信息
        oemFrame.add((byte) CommandCode.PROTOCOL.value());
        oemFrame.add((byte) 0x00);
        oemFrame.add((byte) 0x05);
        oemFrame.add((byte) param.value());
        Byte oem[] = oemFrame.toArray(new Byte[oemFrame.size()]);
        Byte oemPack[] = buildOemPacket(prefixWord, oem);

        byte[] pack = buildFrame(cmdPrefix, oemPack);

        ReaderResponse rdcr = sendAndReceive(pack);
        Logger.debug("honRfid", "receiveMessage rdcr=OptoBth(dad) 1b");
        if (rdcr.getStatus() != 0) {
            throw new ReaderErrorInfoException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
        int value = (Integer) parseResponse(rdcr.getData());
        if (value == 0x5A) {
            return 0x5A;
        }
        return value;
    }

    /**
     * Optional per-tag fields filled by TagRecord; each stays null or 0 when its flag bit is
     * absent.
     */
    private class TagExtras {
        public byte[] phase;
        public byte rssi;
        public byte antenna;
        public byte[] readCount;
        public byte[] timestamp;
        public byte[] tid;
        public byte[] pcExtra;
        public byte[] userData;

        public TagExtras() {
        }
    }

    /**
     * One tag split into PC, EPC and CRC plus the optional fields its FlagBits enable; the getters
     * for optional fields return 0 or an empty array when a field was absent.
     */
    public class TagRecord {
        TagExtras extras = new TagExtras();
        int dataLength;

        byte[] pc;
        byte[] epc;
        byte[] crc;

        /**
         * Low four bits of the antenna byte, masked in the constructor; 0 when bit 2 was off.
         */
        public int getAntennaId() {
            return this.extras.antenna;
        }

        public byte[] getCrc() {
            return this.crc;
        }

        public byte[] getUserData() {
            if (this.extras.userData != null) {
                return this.extras.userData;
            } else {
                return new byte[]{};
            }
        }

        public byte[] getEpc() {
            return this.epc;
        }

        /**
         * Three big-endian bytes, so 00 01 02 gives 258; 0 when bit 3 was off.
         */
        public int getReadCount() throws Exception {
            if (this.extras.readCount != null) {
                return bytesToInt(this.extras.readCount);
            } else {
                return 0;
            }
        }

        public byte[] getPc() {
            return this.pc;
        }

        /**
         * Signed byte, so 0xC4 gives -60; 0 when bit 1 was off.
         */
        public int getRssi() {
            return this.extras.rssi;
        }

        /**
         * First phase byte as a signed value; 0 when bit 0 was off.
         */
        public int getPhase() {
            if (this.extras.phase != null)
                return this.extras.phase[0];
            else
                return 0;
        }

        /**
         * Four big-endian bytes, negative when the top bit is set; 0 when bit 4 was off.
         */
        public int getTimestamp() throws Exception {
            if (this.extras.timestamp != null) {
                return bytesToInt(this.extras.timestamp);
            } else {
                return 0;
            }
        }

        /**
         * buf holds PC (2 bytes), EPC (length - 4 bytes) and CRC (2 bytes), so length 16 gives a
         * 12-byte EPC, and length must be at least 4. extra is read in bit order 0 to 7 and must
         * hold at least the bytes the flags call for, or arraycopy throws.
         */
        public TagRecord(byte[] buf, int length, byte[] extra, FlagBits flags) throws Exception {
            this.dataLength = length - 4;
            this.pc = new byte[2];
            System.arraycopy(buf, 0, this.pc, 0, 2);
            this.epc = new byte[this.dataLength];
             System.arraycopy(buf, 2, this.epc, 0, this.dataLength);
            this.crc = new byte[2];
            System.arraycopy(buf, 2 + this.dataLength, this.crc, 0, 2);

            int extraIndex = 0;
            if (flags.hasBit0()) {
                this.extras.phase = new byte[1];
                System.arraycopy(extra, extraIndex, this.extras.phase, 0, 1);
                extraIndex += 1;
            }
            if (flags.hasBit1()) {
                this.extras.rssi = extra[extraIndex];
                extraIndex += 1;
            }
            if (flags.hasBit2()) {
                this.extras.antenna = (byte) (extra[extraIndex] & 0x0F);
                extraIndex += 1;
            }
            if (flags.hasBit3()) {
                this.extras.readCount = new byte[3];
                System.arraycopy(extra, extraIndex, this.extras.readCount, 0, 3);
                extraIndex += 3;
            }
            if (flags.hasBit4()) {
                this.extras.timestamp = new byte[4];
                System.arraycopy(extra, extraIndex, this.extras.timestamp, 0, 4);
                extraIndex += 4;
            }
            if (flags.hasBit5()) {
                this.extras.tid = new byte[2];
                System.arraycopy(extra, extraIndex, this.extras.tid, 0, 2);
                extraIndex += 2;
            }
            if (flags.hasBit6()) {
                this.extras.pcExtra = new byte[1];
                this.extras.pcExtra[0] = extra[extraIndex];
                extraIndex += 1;
            }
            // Bit 7: two bytes giving a bit count, then count / 8 bytes of user data; 0x0040 (64
            // bits) yields 8 bytes, while a zero or negative count leaves userData null.
            if (flags.hasBit7()) {
                byte[] dataLength = new byte[2];
                System.arraycopy(extra, extraIndex, dataLength, 0, 2);
                int dataBytes = bytesToShort(dataLength) / 8;
                extraIndex += 2;
                if (dataBytes > 0) {
                    this.extras.userData = new byte[dataBytes];
                    System.arraycopy(extra, extraIndex, this.extras.userData, 0, dataBytes);
                }
            }
        }
    }

    /**
     * Parses a read-operation reply: flags (2 bytes), a status byte, then a layout that depends on
     * the status. Status 0 holds a tag count and that many tags, each with its optional fields, a
     * two-byte bit length and the tag bytes. Any other status holds an address, a word count, a
     * tag count, and at most one tag's fields plus a payload of two bytes per word.
     */
    public class ReadResult {
        FlagBits header;
        byte[] extraB;
        int address;
        byte[] payload;
        int status;
        byte[] extraA;
        TagRecord[] tags;
        int length;

        public int getTagCount() {
            return this.tags.length;
        }

        public byte[] getPayload() {
            return this.payload;
        }

        public byte[] getTrailer() {
            return this.extraB;
        }

        public int getStatus() {
            return this.status;
        }

        public TagRecord getTag(int index) {
            if (index >= this.tags.length)
                return null;
            else
                return this.tags[index];
        }

        public ReadResult(byte[] buf) throws Exception {
            byte[] flags = new byte[2];
            System.arraycopy(buf, 0, flags, 0, 2);
            header = new FlagBits(flags);
            this.status = buf[2];
            if (this.status == 0) {
                // Number of tags that follow, the first of them starting at index 4.
                int length = buf[3];
                this.tags = new TagRecord[length];
                int index = 4;
                if (length > 0) {
                    for (int r = 0; r < this.tags.length; r++) {
                        // 这里todo是扩展数据长度
                        int todo = 0;
                        // With bit 7 on, the user-data bit count is in the last two fixed field
                        // bytes, read at index + lengthBytes - 2 before the fields are copied;
                        // lengthBytes 10 at index 4 reads bytes 12 and 13.
                        if (header.hasBit7()) {
                            byte[] extraALen = new byte[2];
                            System.arraycopy(buf, header.getLengthBytes() +  index -2, extraALen, 0, 2);
                            todo = bytesToShort(extraALen);
                        }

                        int lTodo = header.getLengthBytes() + todo / 8;
                        byte[] extraA = new byte[lTodo];
                        System.arraycopy(buf, index, extraA, 0, extraA.length);
                        index += extraA.length;

                        // 两字节的epc位长度
                        byte[] trailerB = new byte[2];
                        System.arraycopy(buf, index, trailerB, 0, trailerB.length);
                        index += 2;
                        // 计算epc实际长度
                        int epcLength = (bytesToShort(trailerB) - 32) / 8 + 4; // 这里实际长度 epc + pc + crc
                        byte[] trailerB1 = new byte[epcLength];
                        System.arraycopy(buf, index, trailerB1, 0, trailerB1.length);
                        index += trailerB1.length;
                        // 生成单个tag
                        this.tags[r] = new TagRecord(trailerB1, epcLength, extraA, header);
                    }
                }
            } else {
                // Non-zero status: address at 3–6, word count at 7, tag count at 8, then, for a
                // non-zero count, the fixed fields from index 9 followed by a length byte.
                this.address = bytesToIntAt(buf, 3);
                byte ramount = buf[7];
                this.length = ramount;
                this.tags = new TagRecord[buf[8]];
                int index = 9;
                if (this.tags.length > 0) {
                    int lTodo = header.getLengthBytes();
                    byte[] extraA = new byte[lTodo];
                    System.arraycopy(buf, index, extraA, 0, extraA.length);
                    index += extraA.length;

                    byte epcLength = buf[index];
                    int epcBytes = epcLength;
                    index += 1;
                    this.extraA = new byte[2];
                    // Of the bytes counted by the length byte, the first two go to extraA and the
                    // rest to extraB, which getTrailer returns.
                    this.extraB = new byte[epcBytes - this.extraA.length];
                    System.arraycopy(buf, index, this.extraA, 0, this.extraA.length);
                    index += 2;
                    System.arraycopy(buf, index, this.extraB, 0, this.extraB.length);
                    index += this.extraB.length;
                    // The payload is two bytes per word, so a word count of 4 copies 8 bytes.
                    this.payload = new byte[ramount * 2];
                    System.arraycopy(buf, index, this.payload, 0, this.payload.length);
                }
            }
        }
    }

    /**
     * Parsed inventory data. One constructor decodes a single record from a plain array, and the
     * other walks every complete frame in a ReceiveBuffer. Both record failures in error and
     * exception instead of throwing, and getTagCount and getTag treat a null tags array as empty.
     */
    public class InventoryResult {
        FlagBits header;
        boolean error;
        TagRecord[] tags;
        Exception exception;
        boolean isFirmware;
        boolean isTagFrame;
        short versionField;
        boolean quicklyStop;
        boolean quicklyRead;

        public int getTagCount() {
            return tags != null ? tags.length : 0;

        }

        public TagRecord getTag(int index) {
            if (tags == null)
                return null;
            if (index >= tags.length)
                return null;
            else
                return tags[index];
        }

        /**
         * Single record: a buffer opening with 'M','o','d','u' only yields versionField from bytes
         * 10–11, and one opening with 'X','T','S','J' only sets isFirmware. Anything else is read
         * as flags, optional fields, an EPC length byte and that many tag bytes.
         */
        public InventoryResult(byte[] buf) throws Exception {
            int index = 0;
            try {
                error = false;
                isFirmware = false;
                isTagFrame = false;
                if (buf[0] == 'M' && buf[1] == 'o' && buf[2] == 'd' && buf[3] == 'u') {
                    versionField = (short) ((buf[10] & 255) << 8 | buf[11]);
                    return;
                }

                if (buf[0] == 'X' && buf[1] == 'T' && buf[2] == 'S' && buf[3] == 'J') {
                    isFirmware = true;
                    return;
                }

                isTagFrame = true;
                byte[] bhead = new byte[2];
                System.arraycopy(buf, index, bhead, 0, 2);
                index += 2;
                header = new FlagBits(bhead);

                // Exactly one tag is read from the array.
                tags = new TagRecord[1];

                for (int r = 0; r < tags.length; r++) {
                    int todo = 0;
                    if (header.hasBit7()) {
                        byte[] extraA_len = new byte[2];
                        System.arraycopy(buf, header.getLengthBytes() + index - 2, extraA_len, 0, 2);
                         todo = bytesToShort(extraA_len);
                    }
                    int lTodo = header.getLengthBytes() + todo / 8;
                    byte[] extraA = new byte[lTodo];
                    System.arraycopy(buf, index, extraA, 0, extraA.length);
                    index += extraA.length;

                    byte epcLength = buf[index];
                    int epcBytes = epcLength;
                    ++index;
                    byte[] epc = new byte[epcBytes];
                    System.arraycopy(buf, index, epc, 0, epc.length);
                    index += epc.length;

                    // The tag bytes include PC and CRC, so the length byte must be at least 4 for
                    // TagRecord to find an EPC.
                    tags[r] = new TagRecord(epc, epc.length, extraA, header);
                }

            } catch (Exception e) {
                // Any exception, short arrays included, marks the result as failed and keeps the
                // exception for the caller.
                error = true;
                exception = e;
            }
        }

        /**
         * Consumes complete frames from readIndex up to writeIndex. Tag frames add TagRecords,
         * OEM-code frames set versionField and the quick-read flags, and firmware frames set
         * isFirmware. An incomplete last frame is moved to the buffer front for the next call
         * unless data.timeout has passed since data.startTime. With skipErrors, frames that fail
         * the CRC are stepped over until tooManySkipped trips.
         */
        public InventoryResult(ReceiveBuffer data)
                throws com.zenmelio.ReaderException {
            String trace = " ";
            List<TagRecord> tagRecords = new ArrayList<>();
            int index = data.readIndex;
            log.Logger.info("readindex:" + data.readIndex + "  writeIndex:" + data.writeIndex);
            error = false;
            isFirmware = false;
            isTagFrame = false;
            // CRC校验失败时读指针回退到的位置
            int failIndex = index;

            try {
                // Each pass handles one frame; continue restarts the loop at the next candidate
                // start byte.
                while (index < data.writeIndex) {
                    String posLog = "st pos:" + index;
                    boolean foundSOF = true;
                    // If the byte at index is not 0xFF, the rest of the data is searched, and
                    // readIndex moves to the first 0xFF found.
                    if ((byte) (data.buffer[index] & 255) != -1) {
                        foundSOF = false;
                        for (int pos = index + 1; pos < data.writeIndex; pos++) {
                            if (data.buffer[pos] == -1) {
                                data.readIndex = pos;
                                log.Logger.info("FF is not first,pos is " + pos + " but at:" + pos);
                                index = pos;
                                foundSOF = true;
                                break;
                            }
                        }
                    }

                    // No start byte left: with skipErrors, while tooManySkipped still returns
                    // false, the whole buffer is dropped and the call ends quietly. Otherwise an
                    // exception is thrown whose text depends on whether every buffered byte is
                    // zero.
                    if (!foundSOF) {
                        if (data.skipErrors) {
                            if (!data.tooManySkipped()) {
                                data.writeIndex = 0;
                                data.readIndex = 0;
                                log.Logger.info("errdata pass no sof found");
                                return;
                            }

                            log.Logger.info("errdata too many 1++++++++++++");
                        }

                        int sum = 0;
                        for (int z = 0; z < data.writeIndex; ++z) {
                            sum += data.buffer[z] & 255;
                        }

                        log.Logger.info(posLog + "=" + HexUtil.byteToHex(data.buffer[index]) + " sofFound not");
                        if (sum == 0) {
                            throw new ReaderCommException(String.format("blue set happend error，reboot"));
                        } else {
                            throw new ReaderCommException(String.format("No FF Found"));
                        }
                    }

                    int writeIndex = data.writeIndex;
                    boolean eof;
                    // Steps past the 0xFF to the length byte; running out of data here marks the
                    // frame as incomplete.
                    if (index < writeIndex) {
                        ++index;
                        eof = false;
                    } else {
                        eof = true;
                    }

                    int length;
                    int beginIndex;
                    if (index >= writeIndex) {
                        length = 0;
                        beginIndex = 0;
                        eof = true;
                    } else {
                        beginIndex = index;
                        length = data.buffer[index++] & 255;
                    }

                    // A frame spans length + 7 bytes from its 0xFF (start, length, opcode, two
                    // status bytes, data, two CRC bytes), and index now sits two bytes past the
                    // 0xFF, hence the + 2 in the check.
                    int frameLength = length + 7;
                    // Incomplete frame: tags found so far are kept and, unless the timeout since
                    // startTime has passed, the method returns to wait for more data.
                    if (frameLength > writeIndex - index + 2 || eof) {
                        if (System.currentTimeMillis() - data.startTime > data.timeout) {
                            log.Logger.info("length not enough and time out");
                            throw new com.zenmelio.ReaderException("length not enough and time out");
                        }
                        if (isTagFrame) {
                            this.tags = new TagRecord[tagRecords.size()];
                            tagRecords.toArray(this.tags);
                            log.Logger.info("get tag:" + this.tags.length);
                        }
                        // 将未处理完的数据移到缓冲区开头
                        if (index > 2) {
                            // Example: 0xFF at 10, length 20 and writeIndex 30. The frame needs 27
                            // bytes but only 20 are buffered, so bytes 10–29 move to 0–19 and the
                            // cursors become 0 and 20. A frame already starting at 0 stays where
                            // it is.
                            System.arraycopy(data.buffer, index - 2, data.buffer, 0, data.writeIndex - index + 2);
                            data.readIndex = 0;
                            data.writeIndex = data.writeIndex - index + 2;
                            log.Logger.info("move rest bytes first rdx:" + data.readIndex + "  wdx:" + data.writeIndex + " "
                                    + RfidReaderProtocol.this.bytesToHexRange(data.buffer, 0, data.writeIndex));
                        }
                        return;
                    }

                    // index now points at the opcode and statusIndex at the first status byte.
                    int responseType = data.buffer[index] & 255;
                    int statusIndex = index + 1;
                    if (data.skipErrors) {
                        boolean hasFF = false;
                        int ffPos = 0;
                        // Looks inside the frame for another 0xFF whose byte two places on is
                        // 0xAA, the SLRMO_OP opcode, as a place to resume if this frame turns out
                        // corrupt.
                        for (int pos = beginIndex + 1; pos < beginIndex + frameLength; ++pos) {
                            if ((data.buffer[pos] & 255) == 255 && pos + 2 < beginIndex + frameLength
                                    && (data.buffer[pos + 2] & 255) == 170) {
                                hasFF = true;
                                ffPos = pos;
                                break;
                            }
                        }

                        // A CRC failure with skipErrors: after too many skips the failure is
                        // rethrown with failIndex at the status bytes. Otherwise parsing resumes
                        // at the embedded 0xFF if one was found, or jumps past the bad frame.
                        try {
                            this.checkCrc(data, beginIndex, length);
                        } catch (Exception e) {
                            if (data.tooManySkipped()) {
                                log.Logger.info("errdata too many 2++++++++++++++");
                                failIndex = statusIndex;
                                throw e;
                            }

                            if (hasFF) {
                                log.Logger.info("pass the errdata1:" + RfidReaderProtocol.this.bytesToHexRange(data.buffer,
                                        beginIndex - 1, ffPos - beginIndex + 1) + " and go on");
                                index = ffPos;
                                continue;
                            }

                            length += 5;
                            index = statusIndex + length;
                            log.Logger.info("pass the errdata2:" + RfidReaderProtocol.this.bytesToHexRange(data.buffer,
                                    beginIndex - 1, index - beginIndex + 1) + " and go on");
                            continue;
                        }
                    }

                    // The status is big-endian and unsigned. Only SLRMO_OP frames reach the
                    // separate assertion (0x7Fxx) check; any other opcode with a non-zero status
                    // fails at once with ReaderCodeException.
                    int status = data.getUnsignedShort(statusIndex);
                    int dataIndex = index + 3;
                    if (responseType != FirmwareCommand.SLRMO_OP.value() && status != 0) {
                        throw new ReaderCodeException(status);
                    }

                    if ((status & 0x7f00) == 32512) {
                        ++index;
                        log.Logger.info("7FXX 7FXX pos:" + index + "=" + String.format("%x", status));
                        throw new ReaderFatalException(String.format("Reader assert 0x%x", status));
                    }

                    if (status != 0) {
                        ++index;
                        log.Logger.info("!TM_SUCCESS pos:" + index + "=" + String.format("%x", status));
                        throw new ReaderCodeException(status);
                    }

                    // Payload starting with 'M','o','d','u': the two bytes after the first ten
                    // payload bytes, where buildOemPacket places a packet's OEM code, become
                    // versionField, and 17 bytes are skipped.
                    if (data.buffer[dataIndex] == 77 && data.buffer[index + 4] == 111 && data.buffer[index + 5] == 100
                            && data.buffer[index + 6] == 117) {
                        this.versionField = (short) ((data.buffer[index + 13] & 255) << 8 | data.buffer[index + 14]);
                        index += 17;
                        // Without skipErrors the CRC is checked only after the frame is
                        // recognised, with failIndex recording where to resume if the check fails.
                        if (!data.skipErrors) {
                            failIndex = index;
                            this.checkCrc(data, beginIndex, length);
                        }

                        // A versionField equal to the QuicklyRead or QuicklyStop code sets the
                        // matching flag, telling the caller which quick command the reply belongs
                        // to.
                        int code = this.versionField & '\uffff';
                        if (code == OemCode.QuicklyRead.value()) {
                            this.quicklyRead = true;
                        } else if (code == OemCode.QuicklyStop.value()) {
                            this.quicklyStop = true;
                        }
                        continue;
                    }

                    // Payload starting with 'X','T','S','J' marks a firmware reply; 11 bytes are
                    // skipped.
                    if (data.buffer[dataIndex] == 88 && data.buffer[index + 4] == 84 && data.buffer[index + 5] == 83
                            && data.buffer[index + 6] == 74) {
                        this.isFirmware = true;
                        byte firmwareStatus = data.buffer[index + 7];
                        index += 11;
                        if (!data.skipErrors) {
                            failIndex = index;
                            this.checkCrc(data, beginIndex, length);
                        }
                        continue;
                    }

                    // Tag frame: the flags sit where the data begins, right after the two status
                    // bytes, and index then moves past opcode, status and flags.
                    byte[] bhead = new byte[2];
                    System.arraycopy(data.buffer, dataIndex, bhead, 0, 2);
                    index += 5;
                    this.header = new FlagBits(bhead);
                    int todo = 0;
                    // Same user-data length lookup as ReadResult: the last two fixed field bytes
                    // hold a bit count, and count / 8 is added to the field length.
                    if (this.header.hasBit7()) {
                        byte[] extraA_len = new byte[2];
                        System.arraycopy(data.buffer, this.header.getLengthBytes() + index - 2, extraA_len, 0, 2);
                        todo = bytesToShort(extraA_len);
                    }

                    int lTodo = this.header.getLengthBytes() + todo / 8;
                    byte[] extraA = new byte[lTodo];
                    System.arraycopy(data.buffer, index, extraA, 0, extraA.length);
                    index += extraA.length;
                    // Running out of data after the fields ends the walk without adding a tag.
                    if (index >= data.writeIndex) {
                        break;
                    }

                    byte epcLength = data.buffer[index];
                    byte[] epc = new byte[epcLength];
                    System.arraycopy(data.buffer, index + 1, epc, 0, epcLength);
                    TagRecord mtra = new TagRecord(epc, epcLength, extraA, this.header);
                    // next is the first byte after the tag bytes, where the two CRC bytes follow;
                    // a tag whose bytes end at or beyond writeIndex is not added.
                    int next = index + 1 + epcLength;
                    if (next >= data.writeIndex) {
                        index = next;
                        break;
                    }

                    // Without skipErrors the CRC is checked before the tag is added, and failIndex
                    // points just after the frame so that a retry starts at the next one.
                    next += 2;
                    if (!data.skipErrors) {
                        failIndex = next;
                        this.checkCrc(data, beginIndex, length);
                    }

                    tagRecords.add(mtra);
                    this.isTagFrame = true;
                    index = next;
                }

                // Everything consumed: both cursors return to 0. Otherwise readIndex moves to the
                // first unconsumed byte and writeIndex is reduced by index.
                int writeIndex = data.writeIndex;
                if (index >= writeIndex) {
                    data.writeIndex = 0;
                    data.readIndex = 0;
                } else {
                    data.readIndex = index;
                    data.writeIndex = writeIndex - index;
                }

                this.tags = new TagRecord[tagRecords.size()];
                tagRecords.toArray(this.tags);
                log.Logger.info("ok tag:" + this.tags.length);
            } catch (com.zenmelio.ReaderException e) {
                log.Logger.info("A1-- " + e.getMessage());
                // Recovery depends on the exception text: a message containing "failed crc check"
                // (from checkCrc) moves readIndex to failIndex, and "length not enough" clears the
                // buffer, so rewording those messages changes recovery.
                if (e.getMessage().contains("failed crc check")) {
                    data.readIndex = failIndex;
                }

                if (e.getMessage().contains("length not enough")) {
                    data.writeIndex = 0;
                    data.readIndex = 0;
                }

                if (this.isTagFrame) {
                    this.tags = new TagRecord[tagRecords.size()];
                    tagRecords.toArray(this.tags);
                }

                log.Logger.logLong("revd data:" + RfidReaderProtocol.this.bytesToHexRange(data.buffer, 0, data.writeIndex));
                this.error = true;
                this.exception = e;
            } catch (Exception e) {
                StackTraceElement[] stackTrace = e.getStackTrace();

                for (int i = 0; i < stackTrace.length; ++i) {
                    trace = trace + stackTrace[i].toString() + "\r\n";
                }

                log.Logger.info("A2-- " + e.getMessage() + trace);
                log.Logger.logLong("revd data:" + RfidReaderProtocol.this.bytesToHexRange(data.buffer, 0, data.writeIndex));
                this.error = true;
                this.exception = e;
            }
        }

        /**
         * Checks a frame's CRC with crc16 over len + 4 bytes from the length byte (length, opcode,
         * status, data) against the two bytes that follow; for len 12 that is 16 bytes, with the
         * CRC at beginIndex + 16 and + 17. The exception text begins with "failed crc check",
         * which the stream constructor matches.
         */
        private void checkCrc(ReceiveBuffer data, int beginIndex, int len) throws Exception {
            short crc = crc16(data.buffer, beginIndex, len + 4);
            if ((byte) (data.buffer[beginIndex + len + 4] & 255) == (byte) (crc >> 8 & 255)
                    && (byte) (data.buffer[beginIndex + len + 5] & 255) == (byte) (crc & 255)) {
                return;
            }
            int fl = len + 7;
            log.Logger.info("crc failed pos :" + beginIndex + " len:" + fl + " check data:" +
                    RfidReaderProtocol.this.bytesToHexRange(data.buffer, beginIndex - 1, fl));
            throw new ReaderCommException(String.format("failed crc check.  Message crc 0x%X%X data crc 0x%X%X",
                    data.buffer[beginIndex + len + 4],
                    data.buffer[beginIndex + len + 5], crc >> 8 & 255, crc & 255));
        }
    }

    /**
     * First byte of a configuration body, and the command byte parseResponse reads back from
     * payload index 12.
     */
    public enum CommandCode {
        RUNTOAPP(0x04),//切换到APP模式
        BAUDRATE(0x06),//波特率
        ANTNPOWER(0x91),//天线功率
        FRENQENCY(0x95),//频点
        REGION(0x97), //国家码
        READERCONFIG(0x9A),//读写器设置
        PROTOCOL(0x9B), //协议相关设置
        RESET(0xAA), //读写器重置
        READYUPDATE(0xAB);
        private final int code;

        CommandCode(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

        /**
         * Overloads the generated valueOf(String) with a lookup by number; codes not listed return
         * null, which makes parseResponse's switch throw.
         */
        public static CommandCode valueOf(int value) {
            CommandCode code = null;
            switch (value) {
                case 4:
                    code = CommandCode.RUNTOAPP;
                    break;
                case 6:
                    code = CommandCode.BAUDRATE;
                    break;
                case 0x91:
                    code = CommandCode.ANTNPOWER;
                    break;
                case 0x95:
                    code = CommandCode.FRENQENCY;
                    break;
                case 0x97:
                    code = CommandCode.REGION;
                    break;
                case 0x9A:
                    code = CommandCode.READERCONFIG;
                    break;
                case 0x9B:
                    code = CommandCode.PROTOCOL;
                    break;
                case 0xAA:
                    code = CommandCode.RESET;
                    break;
                case 0xAB:
                    code = CommandCode.READYUPDATE;
                    break;
                default:
                    break;
            }
            return code;
        }

    }


    /**
     * Option numbers sent as one byte by setReaderConfig and getReaderConfig; 5 and 7 have no
     * constant.
     */
    public enum AntennaOption {
        Antenna_Identifier(0),
        Transmit_Mode(1),
        Maximum_EPC_Length(2),
        GPIO_Antenna_Switch(3),
        Check_Antenna_Connection(4),
        Record_highest_RSSI(6),
        TagData_Identifier(8);


        private final int code;

        AntennaOption(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

    }

    /**
     * Parameter numbers sent after 0x05 in PROTOCOL bodies.
     */
    public enum Gen2Param {
        Gen2_Session(0),
        Gen2_Target(1),
        Gen2_M(2),
        Gen2_Q(18);
        private final int code;

        Gen2Param(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

        /**
         * Maps all four codes back and returns null for anything else, which makes parseResponse's
         * switch throw.
         */
        public static Gen2Param valueOf(int value) {
            Gen2Param code = null;
            switch (value) {
                case 0:
                    code = Gen2_Session;
                    break;
                case 1:
                    code = Gen2_Target;
                    break;
                case 2:
                    code = Gen2_M;
                    break;
                case 0x12:
                    code = Gen2_Q;
                    break;
                default:
                    break;
            }
            return code;
        }
    }

    /**
     * Two-byte codes that buildOemPacket writes after the lead bytes.
     */
    public enum OemCode {
        OEM_FORMAT(43562),
        OEM_WRITE(43522),
        OEM_READ(43523),
        QuicklyRead(43592),
        QuicklyStop(43593),
        KUNRUI_ChangeAreaPwd(43752),
        KUNRUI_ChangeAreaLock(43753),
        KUNRUI_ChangeAreaLockwithoutPwd(43754);

        private final int code;

        OemCode(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

        /**
         * Only OEM_WRITE, OEM_READ and OEM_FORMAT are recognised; every other number, including
         * the other declared codes, returns null.
         */
        public static OemCode valueOf(int value) {
            OemCode code = null;
            switch (value) {
                case 43522:
                    code = OEM_WRITE;
                    break;
                case 43523:
                    code = OEM_READ;
                    break;
                case 43562:
                    code = OEM_FORMAT;
                    break;
            }
            return code;
        }
    }

    /**
     * Frame opcodes placed at index 2 by buildFrame and buildShortCommand.
     */
    public enum FirmwareCommand {
        SLRMO_OP(0xAA),
        BOOTLOADER(0x9),  // Enter bootloader
        WRITEFLASH(0x1),  // Write flash
        READFLASH(0x2),  // Read flash
        CarrytoProgram(0x4),  // Jump to program
        CHECKFIRMWARE(0x8),  // Check firmware
        BOOLOADORAPP(0xC);  // bootload or app
        private final int code;

        FirmwareCommand(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

        /**
         * Recognises only SLRMO_OP and returns null for every other number.
         */
        public static FirmwareCommand valueOf(int value) {
            FirmwareCommand code = null;
            switch (value) {
                case 0xAA:
                    code = SLRMO_OP;
                    break;
            }
            return code;
        }
    }

    /**
     * 超高频系列PARAM KEY
     */
    public enum ParamKey {
        /**
         * Sixteen-bit record keys. Multi-record parameters also use the keys that follow them:
         * FREQUENCY up to 0x444, SELECT_FILTER_DATA up to 0x40D on reads, and BLUE_NAME up to
         * 0x504.
         */
        APP_SIGN(0x400),
        WORK_MODE(0x401),
        TIMEOUT(0x402),
        SELECT_OPTION(0x403),
        SELECT_ADDRESS(0x404),
        SELECT_LENGTH(0x405),
        SELECT_FILTER_DATA(0x406),
        RFU(0x40E),
        XBUPDA(0x40f),
        POWER(0x410),  // 射频功率
        REGION(0x411),  // 地区
        RFU2(0x412),
        FREQUENCY(0x413),  // 频点
        HIGH_RSSI(0x445),
        SESSION(0x446),
        TARGET(0x447),
        SENDTIME(0x448),
        Q_VALUE(0x449),
        READ_BANK(0x44a),
        READ_ADDRESS(0x44b),
        READ_LENGTH(0x44c),
        READ_PASSWORD(0x44d),
        READ_MODE(0x450),
        BLUE_NAME(0x500);  // 蓝牙名称

        private final int code;

        ParamKey(int code) {
            this.code = code;
        }

        public int value() {
            return code;
        }

        /**
         * Maps every declared key back from its number and returns null for anything else;
         * ReaderResponse.getValue relies on it to pick the decoding.
         */
        public static ParamKey valueOf(int value) {
            ParamKey code = null;
            switch (value) {
                case 0x400:
                    code = APP_SIGN;
                    break;
                case 0x401:
                    code = WORK_MODE;
                    break;
                case 0x402:
                    code = TIMEOUT;
                    break;
                case 0x403:
                    code = SELECT_OPTION;
                    break;
                case 0x404:
                    code = SELECT_ADDRESS;
                    break;
                case 0x405:
                    code = SELECT_LENGTH;
                    break;
                case 0x406:
                    code = SELECT_FILTER_DATA;
                    break;
                case 0x40E:
                    code = RFU;
                    break;
                case 0x40f:
                    code = XBUPDA;
                    break;
                case 0x410:
                    code = POWER;
                    break;
                case 0x411:
                    code = REGION;
                    break;
                case 0x412:
                    code = RFU2;
                    break;
                case 0x413:
                    code = FREQUENCY;
                    break;
                case 0x445:
                    code = HIGH_RSSI;
                    break;
                case 0x446:
                    code = SESSION;
                    break;
                case 0x447:
                    code = TARGET;
                    break;
                case 0x448:
                    code = SENDTIME;
                    break;
                case 0x449:
                    code = Q_VALUE;
                    break;
                case 0x44a:
                    code = READ_BANK;
                    break;
                case 0x44b:
                    code = READ_ADDRESS;
                    break;
                case 0x44c:
                    code = READ_LENGTH;
                    break;
                case 0x44d:
                    code = READ_PASSWORD;
                    break;
                case 0x450:
                    code = READ_MODE;
                    break;
                case 0x500:
                    code = BLUE_NAME;
                    break;
            }
            return code;
        }
    }
}
