/*
 * Holds one tag observation in a common shape, built from either of two SDK read records or from
 * an E710 driver's TagData. Each constructor copies EPC, antenna, count, RSSI, frequency, time,
 * extra data and PC into plain fields. Fields a source does not provide keep their defaults.
 * getEpcLen derives the EPC word count from the stored PC bytes.
 */
package com.honeywell.rfidservice.rfid;

import com.honeywell.rfidservice.utils.ByteUtils;
import com.norrilin.ReaderException;
import com.norrilin.TagData;
import com.norrilin.TagReadRecord;
import com.uhf.api.cls.Reader;

import java.util.Date;

public class TagReadData {
    private String epcHexStr;
    private byte[] additionData = null;
    private int rssi;
    private int frequency;
    private int readCount;
    private int antenna;
    private Date time;
    private int protocolType;
    private byte[] pc = null;

    /**
     * Set by the TagReadRecord and E710 constructors; the TAGINFO constructor leaves it null.
     */
    private TagData tagData;

    TagReadData(TagReadRecord item) {
        epcHexStr = item.getTagData().HexStr();
        tagData = item.getTagData();
        antenna = item.getAntenna();
        readCount = item.getCount();
        rssi = item.getRssi();
        frequency = item.getChannel();
        time = item.getTime();
        protocolType = item.getReserved();
        additionData = item.getExtraData();
        pc = item.getPc();
    }

    public byte[] getAdditionData() {
        return additionData;
    }

    public int getAntenna() {
        return antenna;
    }

    public String getEpcHexStr() {
        return epcHexStr;
    }

    /**
     * Amount of words determined based on PC field
     */
    public int getEpcLen() {
        // Missing PC bytes are reported as a length of 0.
        if (null == pc) {
            return 0;
        }

        short word = ByteUtils.bytes2Short(pc, true);
        // The top five bits of the 16-bit PC word give the EPC length in words. Masking first
        // stops a negative short from sign-extending. For example, word 0x3000 gives 0x3000 >> 11
        // = 6, and 0xF800 gives 31.
        return ( word & 0xffff ) >> 11;
    }

    public int getFrequency() {
        return frequency;
    }

    public byte[] getPc() {
        return pc;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getRssi() {
        return rssi;
    }

    public Date getTime() {
        return time;
    }

    /**
     * A null info leaves every field at its default, including a null EPC string and a null time.
     */
    TagReadData(Reader.TAGINFO info) {
        if (info == null) {
            return;
        }
        epcHexStr = Reader.bytesToHexStr(info.epcId);
        antenna = info.antennaId;
        readCount = info.readCount;
        rssi = info.rssi;
        frequency = info.frequency;
        time = new Date(info.timeStamp);
        additionData = info.embeddedData;
        pc = info.pc;
        short len = info.embeddedDataLen;
        // Trims embeddedData to its declared length. A length above the array size makes arraycopy
        // throw, and a length of 0 or less keeps the array as received.
        if (len > 0) {
            byte[] additionData = new byte[len];
            System.arraycopy(this.additionData, 0, additionData, 0, len);
            this.additionData = additionData;
        }
    }

    /**
     * Builds the SDK TagData from the raw EPC and re-encodes the 16-bit PC as two bytes, so
     * getEpcLen works the same way for this source; protocolType is fixed at 0.
     */
    public TagReadData(com.honeywell.rfidservice.readers.E710.TagData data) throws ReaderException {
        this.tagData = TagData.build(data.epc, false);
        this.antenna = data.antId;
        this.readCount = data.count;
        this.rssi = (int) data.rssi;
        this.frequency = data.frequency;
        this.time = new Date(data.time);
        this.protocolType = 0;
        this.additionData = data.additionData;
        this.pc = ByteUtils.short2byte(data.pc, true);
        this.epcHexStr = ByteUtils.bytes2HexStr_v3(data.epc);
    }
}
