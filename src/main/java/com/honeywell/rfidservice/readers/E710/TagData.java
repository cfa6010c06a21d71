/*
 * Holds the fields of one tag report in a mutable object that can be cleared with reset and
 * reused. equals compares only the byte-array contents, treating null and empty arrays as the
 * same. toTagReadData hands the object to the TagReadData constructor once an EPC is present.
 */
package com.honeywell.rfidservice.readers.E710;

import com.honeywell.rfidservice.rfid.TagReadData;
import com.norrilin.ReaderException;
import logging.Logger;

import java.util.Arrays;

public class TagData {

    public byte[] EMSensorData;

    public byte[] CABSensorData;

    public byte[] additionData;

    public byte[] epc;

    public int antId;

    public int subAntId;

    public float rssi;

    public int frequency;

    public short pc;

    public long time;

    public byte[] tidData;

    public byte[] user;

    public byte[] G2V2AuthChallenge;

    public byte[] G2V2AuthData;

    public byte[] reserved;

    public long index;

    public double phase;

    public int count;

    public int errorCode;

    public byte[] epcData;

    /**
     * Starts with every array null, time set to the creation moment and index at -1. reset
     * restores exactly these defaults.
     */
    public TagData() {
        this.epc = null;
        this.epcData = null;
        this.tidData = null;
        this.user = null;
        this.reserved = null;
        this.EMSensorData = null;
        this.CABSensorData = null;
        this.G2V2AuthChallenge = null;
        this.G2V2AuthData = null;
        this.additionData = null;
        this.antId = 0;
        this.subAntId = 0;
        this.rssi = 0.0F;
        this.frequency = 0;
        this.pc = 0;
        this.time = System.currentTimeMillis();
        this.index = -1L;
        this.phase = 0.0D;
        this.count = 0;
        this.errorCode = 0;
    }

    // null and empty arrays are treated as equal
    private boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null) {
            return b == null || b.length == 0;
        }
        if (b == null) {
            return a.length == 0;
        }
        return Arrays.equals(a, b);
    }

    /**
     * Only the nine byte-array fields shown take part; antenna, RSSI, frequency, PC, time, index,
     * phase, count, errorCode and additionData are ignored. A null argument throws
     * NullPointerException.
     */
    public boolean equals(TagData data) {
        return bytesEqual(this.epc, data.epc) && bytesEqual(this.epcData, data.epcData)
                && bytesEqual(this.tidData, data.tidData) && bytesEqual(this.user, data.user)
                && bytesEqual(this.reserved, data.reserved)
                && bytesEqual(this.EMSensorData, data.EMSensorData)
                && bytesEqual(this.CABSensorData, data.CABSensorData)
                && bytesEqual(this.G2V2AuthChallenge, data.G2V2AuthChallenge)
                && bytesEqual(this.G2V2AuthData, data.G2V2AuthData);
    }

    /**
     * Restamps time with the current clock, so a reused object reports when it was reset rather
     * than when it was created.
     */
    public void reset() {
        this.epc = null;
        this.epcData = null;
        this.tidData = null;
        this.user = null;
        this.reserved = null;
        this.EMSensorData = null;
        this.CABSensorData = null;
        this.G2V2AuthChallenge = null;
        this.G2V2AuthData = null;
        this.additionData = null;
        this.antId = 0;
        this.subAntId = 0;
        this.rssi = 0.0F;
        this.frequency = 0;
        this.pc = 0;
        this.time = System.currentTimeMillis();
        this.index = -1L;
        this.phase = 0.0D;
        this.count = 0;
        this.errorCode = 0;
    }

    /**
     * Returns null in two cases: when the EPC is missing, which is logged as an error, and when
     * the TagReadData constructor throws ReaderException, which is logged with its stack.
     */
    public TagReadData toTagReadData() {
        if (this.epc == null) {
            Logger.error("TagData", "EPC is null");
            return null;
        }
        try {
            return new TagReadData(this);
        } catch (ReaderException e) {
            Logger.exception(e);
            return null;
        }
    }
}
