/*
 * Collects which extra fields a tag read should return, plus a stop percentage, and packs them
 * into the SDK's ReaderFlags integer for the driver. Setters only record values; nothing reaches
 * the SDK until applyToSilion is called.
 */
package com.honeywell.rfidservice.rfid;

import com.norrilin.ReaderFlags;

/**
 * This class sets additional data to be returned with the tag read.
 */

public class TagReadOption {
    private int stopPercent;
    private boolean antennaId;
    private boolean data;
    private boolean frequency;
    private boolean protocol;
    private boolean readCount;
    private boolean rssi;
    private boolean timestamp;

    /**
     * Reused across calls, so each applyToSilion overwrites the state left by the previous one.
     */
    private ReaderFlags silionOption = new ReaderFlags();

    /**
     * Maps each option to a fixed flag bit, always clears flag5, stores stopPercent in the code
     * field and returns the encoded integer. With nothing set, every flag is false and the code is
     * 0.
     */
    int applyToSilion() {
        silionOption.state.flag0 = readCount;
        silionOption.state.flag1 = rssi;
        silionOption.state.flag2 = antennaId;
        silionOption.state.flag3 = frequency;
        silionOption.state.flag4 = timestamp;
        silionOption.state.flag5 = false;
        silionOption.state.flag6 = protocol;
        silionOption.state.flag7 = data;
        silionOption.code = stopPercent;

        return silionOption.encode();
    }

    /**
     * The percent of inventory before stops
     * @return stop percent
     */
    public int getStopPercent() {
        return stopPercent;
    }

    public boolean isAntennaId() {
        return antennaId;
    }

    public boolean isData() {
        return data;
    }

    public boolean isFrequency() {
        return frequency;
    }

    public boolean isProtocol() {
        return protocol;
    }

    public boolean isReadCount() {
        return readCount;
    }

    public boolean isRssi() {
        return rssi;
    }

    public boolean isTimestamp() {
        return timestamp;
    }

    public void setAntennaId(boolean antennaId) {
        this.antennaId = antennaId;
    }

    public void setData(boolean data) {
        this.data = data;
    }

    public void setFrequency(boolean frequency) {
        this.frequency = frequency;
    }

    public void setProtocol(boolean protocol) {
        this.protocol = protocol;
    }

    public void setReadCount(boolean readCount) {
        this.readCount = readCount;
    }

    public void setRssi(boolean rssi) {
        this.rssi = rssi;
    }

    /**
     * the percent of inventory before stops
     * @param stopPercent stop percent
     */
    public void setStopPercent(int stopPercent) {
        // Stored as given, with no range check; it takes effect only through applyToSilion.
        this.stopPercent = stopPercent;
    }

    public void setTimestamp(boolean timestamp) {
        this.timestamp = timestamp;
    }
}
