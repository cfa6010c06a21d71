/*
 * Stable front for whichever reader driver is installed, forwarding the ReaderOperations calls to
 * it. setReaderDriver swaps drivers and releases the old one; release drops the current one, and
 * the reader stays unavailable until a new driver is set. With no driver, queries return null,
 * false or an empty array, and the guarded void commands do nothing, while getProfile and
 * getTemperature throw RfidReaderException. AbstractRfidReader drivers also get firmware and
 * bootloader update paths and report their own device model.
 */
package com.honeywell.rfidservice.rfid;

import java.util.List;

/**
 * Delegates reader operations to the current reader driver.
 */

public class RfidReader implements ReaderOperations {
    /**
     * Null when no driver is installed; the guarded methods test this through isReaderCreated.
     */
    private ReaderOperations readerDriver;

    /**
     * Releases the previous driver only when it differs from the new one, so setting the same
     * instance again keeps it open. Passing null releases the current driver and leaves none.
     */
    void setReaderDriver(ReaderOperations reader) {
        if (readerDriver != null && readerDriver != reader) {
            readerDriver.release();
        }
        this.readerDriver = reader;
    }

    public boolean available() {
        return readerDriver != null;
    }

    /**
     * Only AbstractRfidReader drivers can be updated; any other driver, or none, returns false at
     * once. A positive delay first blocks the calling thread for that many milliseconds; an
     * interrupt during the wait is printed and the update still goes ahead. This path uses
     * startTagOperation, while updateFirmware uses runTagOperation.
     */
    boolean updateBootloader(String filePath, ReaderCallback callback, boolean isSkipRetry, long delay) {
        if (!isHonReader()) {
            return false;
        }

        AbstractRfidReader readerHon = (AbstractRfidReader) readerDriver;

        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return readerHon.startTagOperation(filePath, callback, isSkipRetry);
    }

    @Override
    public Region[] getAllRegions() {
        if (isReaderCreated()) {
            return readerDriver.getAllRegions();
        }
        // Returns an empty array rather than null, so callers can iterate without a check.
        return new Region[0];
    }

    @Override
    public AntennaPower[] getAntennaPower() throws RfidReaderException {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.getAntennaPower();
    }

    /**
     * The region is passed to the driver as given; null here means no driver.
     */
    @Override
    public int[] getEntireFreqHopTable(Region region) {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.getEntireFreqHopTable(region);
    }

    @Override
    public int[] getFreqHopTable() throws RfidReaderException {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.getFreqHopTable();
    }

    @Override
    public String getHardwareVersion() throws RfidReaderException {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.getHardwareVersion();
    }

    @Override
    public String getLocateEPC() {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.getLocateEPC();
    }

    /**
     * Throws rather than returning a sentinel int when no driver is set.
     */
    @Override
    public int getProfile() throws RfidReaderException {
        if (isReaderCreated() == false) {
            throw new RfidReaderException("Reader not created");
        }
        return readerDriver.getProfile();
    }

    /**
     * Null means no driver is installed, which differs from a driver reporting Region.Unknown.
     */
    @Override
    public Region getRegion() throws RfidReaderException {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.getRegion();
    }

    @Override
    public Gen2.Session getSession() throws RfidReaderException {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.getSession();
    }

    @Override
    public String getSoftwareVersion() throws RfidReaderException {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.getSoftwareVersion();
    }

    @Override
    public Region[] getSupportRegions() {
        if (isReaderCreated()) {
            return readerDriver.getSupportRegions();
        }
        return new Region[0];
    }

    /**
     * The driver type is checked before driver existence: an AbstractRfidReader driver always gets
     * a "Not support" exception, and for any other case a driver must exist.
     */
    @Override
    public float getTemperature() throws RfidReaderException {
        if (readerDriver instanceof AbstractRfidReader) {
            throw new RfidReaderException("Not support");
        }

        if (isReaderCreated() == false) {
            throw new RfidReaderException("Reader not created");
        }
        return readerDriver.getTemperature();
    }

    /**
     * False when no driver is set, because instanceof is false for null.
     */
    public boolean isHonReader() {
        return readerDriver instanceof AbstractRfidReader;
    }

    /**
     * Does nothing without a driver, and the caller gets no signal that the kill was not sent.
     */
    @Override
    public void killTag(String epc, String killPassword) throws RfidReaderException {
        if (isReaderCreated()) {
            readerDriver.killTag(epc, killPassword);
        }
    }

    @Override
    public void lockTag(String epc, Gen2.LockBank lockMemoryBank, Gen2.LockType lockType, String password) throws RfidReaderException {
        if (isReaderCreated()) {
            readerDriver.lockTag(epc, lockMemoryBank, lockType, password);
        }
    }

    /**
     * False covers both a missing driver and a driver that reports failure.
     */
    @Override
    public boolean read() {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.read();
    }

    @Override
    public String readTagData(String epc, int mem, int offset, int len, String pwd) throws RfidReaderException {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.readTagData(epc, mem, offset, len, pwd);
    }

    @Override
    public boolean readWithMaskEPC(String maskEPC, int matchType) {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.readWithMaskEPC(maskEPC, matchType);
    }

    /**
     * Releases and drops the driver, so later calls take the no-driver paths until setReaderDriver
     * installs another.
     */
    @Override
    public void release() {
        if (isReaderCreated()) {
            readerDriver.release();
            readerDriver = null;
        }
    }

    @Override
    public void removeOnTagReadListener(OnTagReadListener onTagReadListener) {
        if (isReaderCreated()) {
            readerDriver.removeOnTagReadListener(onTagReadListener);
        }
    }

    @Override
    public void removeTagReadListener(ReadTagListener readTagListener) {
        if (isReaderCreated()) {
            readerDriver.removeTagReadListener(readTagListener);
        }
    }

    @Override
    public void setAntennaPower(AntennaPower[] antennaPowers) throws RfidReaderException {
        if (isReaderCreated()) {
            readerDriver.setAntennaPower(antennaPowers);
        }
    }

    @Override
    public void setFreqHopTable(List<Integer> freqHopTables) throws RfidReaderException {
        if (isReaderCreated()) {
            readerDriver.setFreqHopTable(freqHopTables);
        }
    }

    @Override
    public void setLocateEPC(String epc) {
        if (isReaderCreated()) {
            readerDriver.setLocateEPC(epc);
        }
    }

    @Override
    public void setOnTagReadListener(OnTagReadListener onTagReadListener) {
        if (isReaderCreated()) {
            readerDriver.setOnTagReadListener(onTagReadListener);
        }
    }

    @Override
    public void setProfile(int profile) throws RfidReaderException {
        if (isReaderCreated()) {
            readerDriver.setProfile(profile);
        }
    }

    /**
     * Returns false when no driver exists; otherwise returns the driver's result for the given q.
     */
    @Override
    public boolean setQ(int q) {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.setQ(q);
    }

    @Override
    public void setRegion(Region region) throws RfidReaderException {
        if (isReaderCreated()) {
            readerDriver.setRegion(region);
        }
    }

    @Override
    public void setSession(Gen2.Session session) throws RfidReaderException {
        if (isReaderCreated()) {
            readerDriver.setSession(session);
        }
    }

    @Override
    public void setTagReadListener(ReadTagListener tagReadListener) {
        if (isReaderCreated()) {
            readerDriver.setTagReadListener(tagReadListener);
        }
    }

    @Override
    public boolean setTarget(int target) {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.setTarget(target);
    }

    @Override
    public boolean setWorkMode(Gen2.Session session, int antennaPort, int repeatTime, int waitTime) {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.setWorkMode(session, antennaPort, repeatTime, waitTime);
    }

    @Override
    public boolean stopRead() {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.stopRead();
    }

    /**
     * Returns null, not an empty array, when no driver is set.
     */
    @Override
    public TagReadData[] syncRead(int time) {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.syncRead(time);
    }

    @Override
    public void writeTagData(String epc, int tagMemBank, int module, String data, String password) throws RfidReaderException {
        if (isReaderCreated()) {
            readerDriver.writeTagData(epc, tagMemBank, module, data, password);
        }
    }

    /**
     * Single test deciding whether the no-driver fallbacks apply.
     */
    private boolean isReaderCreated() {
        return readerDriver != null;
    }

    /**
     * Same driver check and optional delay as updateBootloader, then hands the image to
     * runTagOperation.
     */
    boolean updateFirmware(String filePath, ReaderCallback callback, boolean isSkipRetry, long delay) {
        if (!isHonReader()) {
            return false;
        }

        AbstractRfidReader readerHon = (AbstractRfidReader) readerDriver;

        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return readerHon.runTagOperation(filePath, callback, isSkipRetry);
    }

    /**
     * AbstractRfidReader drivers report their own model through getDeviceInfo; any other installed
     * driver is reported as SILION, and no driver as UNKNOWN.
     */
    ReaderModel getReaderType() {
        if (isReaderCreated()) {
            if (readerDriver instanceof AbstractRfidReader) {
                return ((AbstractRfidReader)readerDriver).getDeviceInfo();
            } else {
                return ReaderModel.SILION;
            }
        }

        return ReaderModel.UNKNOWN;
    }

    /**
     * Writes data to a tag, or locks it when isLock is true.
     * @param epc selected epc.
     * @param isLock if true, lock the tag with lockBank and lockType, otherwise write data
     * @param lockBank memory bank to lock
     * @param lockType type of lock
     * @param memoryBank memory bank to write
     * @param offset address to begin writing at
     * @param data hex string data; also passed as the password when locking
     * @param accessPassword hex string access password used when writing
     */

    public void writeTagData(String epc, boolean isLock, Gen2.LockBank lockBank, Gen2.LockType lockType, int memoryBank, int offset, String data, String accessPassword) throws RfidReaderException {
        // Calls the driver directly without the isReaderCreated check, so a driver must be
        // installed or this throws NullPointerException. When locking, the driver receives the
        // data argument as the lock password.
        if (isLock == false) {
            readerDriver.writeTagData(epc, memoryBank, offset, data, accessPassword);
        } else {
            readerDriver.lockTag(epc, lockBank, lockType, data);
        }
    }

    /**
     * This and the overloads below forward tag-addition data and read options with the same
     * no-driver guard.
     */
    @Override
    public boolean read(TagAdditionData tagAdditionData) {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.read(tagAdditionData);
    }

    @Override
    public boolean readWithMaskEPC(String maskEPC, int matchType, TagAdditionData tagAdditionData) {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.readWithMaskEPC(maskEPC, matchType, tagAdditionData);
    }

    @Override
    public TagReadData[] syncRead(TagAdditionData tagAdditionData, int time) {
        if (isReaderCreated() == false) {
            return null;
        }
        return readerDriver.syncRead(tagAdditionData, time);
    }

    @Override
    public boolean read(TagReadOption tagReadOption) {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.read(tagReadOption);
    }

    /**
     * Name-based overload; resolving the name is left to the driver.
     */
    @Override
    public void setRegion(String regionName) throws RfidReaderException {
        if (isReaderCreated()) {
            readerDriver.setRegion(regionName);
        }
    }

    @Override
    public boolean read(TagAdditionData tagAdditionData, TagReadOption tagReadOption) {
        if (isReaderCreated() == false) {
            return false;
        }
        return readerDriver.read(tagAdditionData, tagReadOption);
    }

}
