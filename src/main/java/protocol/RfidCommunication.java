package protocol;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.rfid.WorkMode;

import app.reader.ReaderException2;
import com.honeywell.rfidservice.rfid.ReaderModel;
import transport.ReadCallback;
import transport.TagReadListener;
import transport.Transport;

import java.util.List;

/**
 * Reader contract that combines transport control with reader commands. AbstractCommunication
 * implements it together with Transport, so one addListener and removeListener serve both.
 */
public interface RfidCommunication {
    /**************************************************************
     * 				TRANSPORT INTERFACE									 *
     **************************************************************/

    /**
     * Adds a transport listener to the transport.
     * @param listener (Transport) The Transport listener to be added.
     */
    public void addListener(Transport listener);

    /**
     * Removes a transport listener from the transport.
     * @param listener (Transport) The Transport listener to be removed.
     */
    public void removeListener(Transport listener);

    /**
     * Pauses the transport module.
     */
    public void pause() throws ReaderException2;

    /**
     * Resumes the transport module.
     */
    public void resume() throws ReaderException2;

    /**
     * Releases all resources held by the transport.
     */
    public void release();

    /**
     * AbstractCommunication ignores null here and keeps the listener until release clears the
     * list; adding the same listener twice stores it twice.
     */
    public void addReceiveListener(TagReadListener listener);

    /**************************************************************
     * 						READER INTERFACE							 *
     **************************************************************/

    /**
     * Requests the stop of the data receiving pipeline.
     * @return true if the parser stop is successful, false otherwise.
     */
    public boolean requestStop();

    /**
     * Requests the start of the data receiving pipeline.
     * @return true if the parser start is successful, false otherwise.
     */
    public boolean requestStart();

    /**
     * Gets the reader model.
     * @return the reader model.
     */
    public ReaderModel getReaderModel();

    /**
     * Get all the regions.
     * @return all the regions.
     */
    public RegionV2[] getAllRegions();

    /**
     * Gets the current region info.
     * @return the current region.
     * @throws ReaderException2
     * @deprecated
     */
    @Deprecated
    public Region getRegion() throws ReaderException2;

    /**
     * Get the supported regions.
     * @return the supported regions.
     */
    public RegionV2[] getSupportRegions();

    /**
     * Get the current antenna power.
     * @return the current antenna power.
     * @see AntennaPower
     */
    public AntennaPower[] getAntennaPower();

    /**
     * Gets frequency hop table.
     * @return The buffer of frequency hop table.
     * @throws ReaderException2
     */
    public int[] getFreqHopTable() throws ReaderException2;

    /**
     * Gets entire frequency hop table.
     * @param region the region to get the freq hop table
     * @return The buffer of frequency hop table.
     * @throws ReaderException2
     * @deprecated
     */
    @Deprecated
    public int[] getEntireFreqHopTable(Region region) throws ReaderException2;

    /**
     * Gets the hardware version.
     * @return The hardware version string
     */
    public String getHardwareVersion();

    /**
     * Gets the software version.
     * @return The software version string
     */
    public String getSoftwareVersion();

    /**
     * Get the profile parameters.
     * @return The profile.
     * @throws ReaderException2
     */
    public int getProfile() throws ReaderException2;

    /**
     * Get the temperature of the hardware.
     * @return the temperature.
     * @throws ReaderException2
     */
    public float getTemperature() throws ReaderException2;

    /**
     * Sets region.
     * @param region The region to set to reader.
     * @return True if succeed, false otherwise
     * @deprecated
     */
    @Deprecated
    public boolean setRegion(Region region);

    /**
     * Sets antenna power.
     * @param ap The antenna power to set to reader.
     * @return True if succeed, false otherwise.
     * @see AntennaPower
     */
    public boolean setAntennaPower(AntennaPower[] ap);

    /**
     * Sets frequency hop table.
     * @param freqHopTable The frequency hop table to be set.
     * @return True if succeed, false otherwise.
     */
    public boolean setFreqHopTable(List<Integer> freqHopTable);

    /**
     * Sets the profile parameters.
     * @param profile The profile to set.
     * @return True if succeed, false otherwise.
     */
    public boolean setProfile(int profile);

    /**
     * Gets gen2 session.
     * @return The current gen2 session.
     */
    Gen2.Session getSession();

    /**
     * Sets gen2 session.
     * @param session The gen2 session to set.
     * @return True if succeed, false otherwise.
     */
    public boolean setSession(Gen2.Session session);

    /**
     * Sets target.
     * @param target The target to set.
     * @return True if succeed, false otherwise.
     */
    public boolean setTarget(int target);

    /**
     * Sets Q.
     * @param q The Q parameter to set.
     * @return True if succeed, false otherwise.
     */
    public boolean setQ(int q);

    /**
     * Asynchronous read.
     * @param topt Tag option
     * @return True if succeeded.
     */
    public boolean read(TagReadOption topt);

    /**
     * Asynchronous read with additional data.
     * @param tadd Tag addition data.
     * @param topt Tag option
     * @return True if succeeded.
     */
    boolean read(TagAdditionData tadd, TagReadOption topt);

    public boolean setWorkMode(WorkMode mode);

    /**
     * Synchronized read.
     * @param total Tag query times.
     * @return Tag data model array.
     */
    public TagReadData[] syncRead(int total);

    /**
     * Synchronous read with additional data.
     * @param tadd  Tag addition data
     * @param total Tag query times
     * @return Tag data model array
     */
    TagReadData[] syncRead(TagAdditionData tadd, int total);

    /**
     * Stops to read.
     * @return True if succeeded.
     */
    public boolean stopRead();

    /**
     * Reads data from a RFID tag.
     * @param epc            The EPC of the tag.
     * @param bank           The bank to read.
     * @param start          The start offset to read.
     * @param length         The length to read.
     * @param accessPassword The access password.
     * @return The read data.
     * @throws ReaderException2
     */
    public String readTagData(String epc, int bank, int start, int length,
                              String accessPassword) throws ReaderException2;

    /**
     * Writes data to a RFID tag.
     * @param epc            The EPC of the tag.
     * @param bank           The bank to write.
     * @param start          The start offset to write.
     * @param data           The data to write.
     * @param accessPassword The access password.
     * @return The write result.
     * @throws ReaderException2
     */
    public int writeTagData(String epc, int bank, int start, String data,
                            String accessPassword) throws ReaderException2;

    /**
     * Locks a tag.
     * @param epc            The EPC of the tag.
     * @param bank           The bank to lock.
     * @param act            The lock action.
     * @param accessPassword The access password.
     * @return True if succeeded.
     * @throws ReaderException2
     */
    public boolean lockTag(String epc, Gen2.LockBank bank, Gen2.LockType act,
                           String accessPassword) throws ReaderException2;

    /**
     * Kills a RFID tag.
     * @param epc             The EPC of the tag.
     * @param accessPassword  The password.
     * @return True if succeeded.
     */
    public boolean killTag(String epc, String accessPassword);

    /**
     * Erases a tag.
     * @param epc      The EPC of the tag.
     * @param callback The callback handler.
     * @param buffer   The option flag.
     * @return True if succeeded.
     */
    public boolean eraseTag(String epc, ReadCallback callback, boolean buffer);

    /**
     * Verifies a tag.
     * @param epc      The EPC of the tag.
     * @param callback The callback handler.
     * @param buffer   The option flag.
     * @return True if succeeded.
     */
    public boolean verifyTag(String epc, ReadCallback callback, boolean buffer);

    /**
     * Like read, this reports only a boolean outcome, not the data read.
     */
    boolean readBanks(BankInfo bi1, BankInfo bi2, TagReadOption topt);

    boolean readBankWithData(BankInfo bi, TagAdditionData tag, TagReadOption topt);

    byte[] getRawResponse(int nresp);

    /**
     * Fields start as not found at offset 0 with length 0, so an instance left untouched reports
     * no command.
     */
    class CommandInfo {
        public boolean found = false;
        public int offset = 0;
        public int length = 0;
    }
    /**
     * The result has the same shape as AbstractCommunication.ParseResult, with found in place of
     * complete.
     */
    CommandInfo parseResponse(byte[] comm);
}
