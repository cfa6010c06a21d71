package reader;

import app.reader.ReaderException2;
import com.honeywell.rfidservice.rfid.ReaderModel;
import comm.ReferenceHolder;
import protocol.AbstractCommunication;
import protocol.RfidCommunication;
import transport.ReadCallback;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.rfid.WorkMode;
import com.honeywell.rfidservice.utils.ByteUtils;

import java.util.List;

/**
 * Only getRawResponse and parseResponse do real work. Every other override returns a fixed value
 * (false, 0, null or an empty array), and parseFrame always returns null.
 */
public class ModuleReader extends AbstractCommunication {

    // CRC16-CCITT nibble table
    private static int[] crcTable = { 0x0000, 0x1021, 0x2042,
            0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, 0x8108,
            0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce,
            0xf1ef };
    /**
     * Nibble-wise CRC-16 seeded with 0xFFFF. Each byte is fed as two 4-bit steps, high nibble
     * first, and masked to 16 bits after each step. Covers data[off] to data[off + len - 1].
     */
    private static short crc16(byte[] data, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            // The table index is the top nibble of the running CRC. The shifted CRC takes the next
            // data nibble in its low four bits.
            crc = crcTable[(crc >> 12) & 0x0F] ^ ((crc << 4) | ((data[i] >> 4) & 0x0F));
            crc &= 0xFFFF; // Prevent overflow
            crc = crcTable[(crc >> 12) & 0x0F] ^ ((crc << 4) | (data[i] & 0x0F));
            crc &= 0xFFFF; // Prevent overflow
        }
        // The cast keeps the low 16 bits as a signed short, so values of 0x8000 and above come out
        // negative.
        return (short)crc;
    }

    public ModuleReader(ReferenceHolder holder) {
        super(holder);
    }

    @Override
    protected ParseResult parseFrame(byte[] frame, int cursor, int endPosition) {
        return null;
    }

    @Override
    public int writeTagData(String epc, int bank, int pos, String data, String passwd) throws ReaderException2 {
        return 0;
    }

    @Override
    public boolean setRegion(Region region) { return false; }

    @Override
    public Region getRegion() throws ReaderException2 { return null; }

    @Override
    public RegionV2[] getSupportRegions() { return new RegionV2[0]; }

    @Override
    public RegionV2[] getAllRegions() { return new RegionV2[0]; }

    @Override
    public boolean read(TagReadOption option) { return false; }

    @Override
    public boolean read(TagAdditionData data, TagReadOption option) { return false; }


    @Override
    public int[] getFreqHopTable() throws ReaderException2 { return new int[0]; }

    @Override
    public int[] getEntireFreqHopTable(Region r) throws ReaderException2 { return new int[0]; }

    @Override
    public boolean setFreqHopTable(List<Integer> frequencies) { return false; }

    @Override
    public float getTemperature() throws ReaderException2 { return 0; }

    @Override
    public boolean setProfile(int profile) { return false; }

    @Override
    public int getProfile() throws ReaderException2 { return 0; }

    @Override
    public boolean setAntennaPower(AntennaPower[] antennaPowerInfoList) { return false; }

    @Override
    public AntennaPower[] getAntennaPower() { return new AntennaPower[0]; }

    @Override
    public String getSoftwareVersion() { return null; }

    @Override
    public String getHardwareVersion() { return null; }

    @Override
    public String readTagData(String epc, int bank, int pos, int len, String passwd) throws ReaderException2 { return null; }

    @Override
    public boolean verify(byte[] rsp, int offset, int len) { return false; }

    @Override
    public boolean setSession(Gen2.Session session) { return false; }

    @Override
    public Gen2.Session getSession() { return null; }

    @Override
    public boolean setTarget(int target) { return false; }

    @Override
    public boolean setQ(int q) { return false; }

    @Override
    public TagReadData[] syncRead(int timeoutMs) {
        return new TagReadData[0];
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData antennas, int timeoutMs) {
        return new TagReadData[0];
    }

    @Override
    public boolean readBanks(BankInfo bank1, BankInfo bank2, TagReadOption option) {
        return false;
    }

    @Override
    public boolean readBankWithData(BankInfo bank, TagAdditionData data, TagReadOption option) {
        return false;
    }

    @Override
    public boolean lockTag(String epc, Gen2.LockBank lockBank, Gen2.LockType lockType, String accessPassword) throws ReaderException2 {
        return false;
    }

    @Override
    public boolean eraseTag(String bank, ReadCallback callback, boolean stopOnError) {
        return false;
    }

    @Override
    public boolean killTag(String epc, String accessPassword) {
        return false;
    }

    @Override
    public boolean stopRead() {
        return false;
    }

    @Override
    public boolean setWorkMode(WorkMode workMode) {
        return false;
    }

    @Override
    public boolean verifyTag(String type, ReadCallback callback, boolean stopOnError) {
        return false;
    }

    /**
     * Always reports SILION, whatever the connected hardware is.
     */
    @Override
    public ReaderModel getReaderModel() {
        return ReaderModel.SILION;
    }

    /**
     * Get raw data to send to reader
     * @param type Command type; only 0 is handled
     * @return Raw byte data for the command, or null for other types
     */
    @Override
    public byte[] getRawResponse(int type) {
        // Only type 0 builds a buffer. Any other type returns null.
        if (type == 0) {
            // 32 byte buffer, first byte 0xff, the rest zero
            byte[] buffer = new byte[32];
            // A new byte array already starts zeroed, so index 0 is the only byte changed here.
            for (int i = 0; i < buffer.length; i++) {
                if (i == 0) {
                    buffer[i] = (byte) 0xff;
                } else {
                    buffer[i] = 0;
                }
            }

            // Place 0xff 0x00 0x03 0x1d 0x0c at the end of the buffer
            byte[] content = {
                    (byte) 0xff, 0x00, 0x03, 0x1d, 0x0c
            };

            // Copies the five content bytes into indices 27 to 31 of the 32-byte buffer, so index
            // 27 is also 0xff.
            for (int i = 0; i < content.length; i++) {
                buffer[buffer.length - 5 + i] = content[i];
            }

            return buffer;
        }
        return null;
    }

    /**
     * Parses raw response and returns indicator of completion
     *
     * Looks for a frame starting with 0xff whose CRC matches and whose type
     * byte is 0x03. Leading bytes that are not part of such a frame are
     * skipped. If a frame is truncated, its start is reported so that it can
     * be decoded once more data has arrived.
     *
     * @param raw Raw byte data received from reader
     * @return CommandInfo indicating if valid response found and its length
     */
    @Override
    public RfidCommunication.CommandInfo parseResponse(byte[] raw) {
        // Frame layout as checked below: 0xff at i, data length L at i+1 (0..255), type at i+2.
        // The CRC covers the L+4 bytes from i+1, and the two CRC bytes sit at i+5+L. Total frame
        // size is L+7, so L=0 gives a 7-byte frame with its CRC at i+5 and i+6.
        int i = 0;
        // The last three bytes are never taken as a frame start. If nothing matches, they are
        // reported as leftover, so a header split across reads is kept.
        for (i = 0; i < raw.length - 3; i++) {
            if ((byte) 0xff == raw[i]) {
                // Parameter Len
                int length = (int)(raw[i + 0x01] & 0xff);

                // If the message has been truncated, stop parsing here
                // and decode it when more data comes
                if (raw.length - i < length + 0x07) {
                    // Not found, but offset points at the partial frame and length counts every
                    // byte from there to the end of raw.
                    RfidCommunication.CommandInfo ci = new RfidCommunication.CommandInfo();
                    ci.found = false;
                    ci.offset = i;
                    ci.length = raw.length - i;
                    return ci;
                }

                // CRC is calculated starting from the length field
                int crc = crc16(raw, (i + 0x01), length + 0x04);

                // CRC stored after the frame data
                int crc16 = ByteUtils.bytes2Short(raw,
                        i + 0x05 + length, true);
                // A 0xff with a bad CRC, or a valid frame of another type, is not a frame start,
                // and scanning continues at the next byte.
                if (crc == crc16) {
                    // check if FT is response
                    if(0x03 == raw[i + 0x02]) {
                        // Returns the first valid type-0x03 frame. Any bytes after it are left to
                        // the caller.
                        RfidCommunication.CommandInfo ci = new RfidCommunication.CommandInfo();
                        ci.found = true;
                        ci.offset = i;
                        length += 7; // whole frame: data plus 7 framing bytes
                        ci.length = length;
                        return ci;
                    }
                }
            }
        }
        // No complete frame was found. For raw of 3 bytes or fewer (empty included), offset is 0
        // and length is raw.length. Otherwise offset is raw.length - 3 and length is 3.
        RfidCommunication.CommandInfo ci = new RfidCommunication.CommandInfo();
        ci.found = false;
        ci.offset = i;
        ci.length = raw.length - i;
        return ci;
    }
}
