package com.honeywell.rfidservice.rfid;

import java.util.List;

// definition of interface for all ReaderOperations
interface ReaderOperations {
	
	/**
	 * <p>Register a tag read listener.</p>
	 * 
	 */
	void setTagReadListener(ReadTagListener listener);


	/**
	 * <p>Unregister a tag read listener.</p>
	 * 
	 */
	void removeTagReadListener(ReadTagListener listener);

	/**
	 * <p>Start synchronous reading tag information, block until the timeout time</p>
	 *
	 * @param timeout  Absolute set timeout time
	 * @return Return tag information group
	 */
	TagReadData[] syncRead(int timeout);

	/**
	 * Same as syncRead(int), with extra tag data included in the read.
	 */
	TagReadData[] syncRead(TagAdditionData data, int timeout);
	
	/**
	 * <p>Start reading operation. All valid information read will be reported to
	 * registered callback in <code>ReadTagListener</code></p>
	 *
	 */
	boolean read();
	/**
	 * <p>Start reading operation with the given read option. All valid information read will be reported to
	 * registered callback in <code>ReadTagListener</code></p>
	 *
	 */
	boolean read(TagReadOption option);
	/**
	 * <p>Start reading operation with additional tag data. All valid information read will be reported to
	 * registered callback in <code>ReadTagListener</code></p>
	 *
	 */
	boolean read(TagAdditionData data);

	/**
	 * Continuous read using both additional tag data and a read option.
	 */
	boolean read(TagAdditionData data, TagReadOption option);
	/**
	 * <p>Start reading operation in mask mode. All valid information read will be reported to
	 * registered callback in <code>ReadTagListener</code></p>
	 * @param maskEPC
	 * @param offset the bit offset
	 */
	boolean readWithMaskEPC(String maskEPC, int offset);

	/**
	 * Mask-mode read that also collects the given additional tag data.
	 */
	boolean readWithMaskEPC(String maskEPC, int offset, TagAdditionData data);
	/**
	 * <p>Stop reading operation.</p>
	 * 
	 */
	boolean stopRead();

	/**
	 * <p>write data to the tag specified by epc.</p>
	 *
	 * @param epc the specified epc of tag.
	 * @param bank which bank to write.
	 * @param offset  offset address
	 * @param data  write data in hex-string format
	 * @param accessPassword tag access password in hex-string format.
	 */
	void writeTagData(String epc, int bank, int offset, String data, String accessPassword) throws RfidReaderException;

	/**
	 * <p>Read data from the specified tag.</p>
	 *
	 * @param epc The specified epc
	 * @param bank which bank to read.
	 * @param offset  offset address
	 * @param length  read length.
	 * @param accessPassword tag access password in hex-string format.
	 * @return  return tag data in hex-string
	 */
	String readTagData(String epc, int bank, int offset, int length, String accessPassword) throws RfidReaderException;

	/**
	 * <p>Kill tag specified by the epc.</p>
	 * 
	 * @param epc The specified epc to locate the tag.
	 * @param killPassword kill password of tag, in hex-string.
	 */
	void killTag(String epc, String killPassword) throws RfidReaderException;

	/**
	 * <p>lock the specified tag.</p>
	 *
	 * @param epc The specified epc to locate the tag.
	 * @param target which bank to be locked.
	 * @param action the lock action.
	 * @param lockPasswd tag lock password.
	 */

	void lockTag(String epc, Gen2.LockBank target, Gen2.LockType action, String lockPasswd) throws RfidReaderException;

	/**
	 * Region can be given as a Region value or as a region name.
	 */
	void setRegion(Region region) throws RfidReaderException;
	void setRegion(String region) throws RfidReaderException;
	Region getRegion() throws RfidReaderException;

	/**
	 * Get all regions.
	 */
	Region[] getAllRegions();

	/**
	 * Regions this reader reports as supported, in contrast to getAllRegions().
	 */
	Region[] getSupportRegions();

	/**
	 * Replaces the current hopping table with the given frequencies.
	 */
	void setFreqHopTable(List<Integer> freqs) throws RfidReaderException;

	/**
	 * Whole frequency table for a region, not the subset currently in use.
	 */
	int[] getEntireFreqHopTable(Region region);
	/**
	 * get current using frequency
	 */
	int[] getFreqHopTable() throws RfidReaderException;


	/**
	 * Takes one entry per antenna to be configured.
	 */
	void setAntennaPower(AntennaPower[] antennaPowers) throws RfidReaderException;

	/**
	 * <p>Get antenna power group information.</p>
	 *
	 * @return Return antenna power group information.
	 */
	AntennaPower[] getAntennaPower() throws RfidReaderException;

	/**
	 * <p>Set Session for Gen2 protocol</p>
	 * 
	 * @param session Session
	 */
	void setSession(Gen2.Session session) throws RfidReaderException;

	/**
	 * Get current Session
	 */
    Gen2.Session getSession() throws RfidReaderException;

	/**
     * <p>Set specified tag locate EPC.</p>
     * @param epc The tag epc.
     */
    void setLocateEPC(String epc);

    /**
     * 
     * Get the tag locate EPC.
     */
    String getLocateEPC();

    /**
     * <p>Set window profile.</p>
     * @param value profile
     */
    void setProfile(int value) throws RfidReaderException;

    /**
     * <p>Get window profile.</p>
     */
    int getProfile() throws RfidReaderException;

	/**
	 * <p>Set Q for gen2 air protocol</p>
	 * 
	 * @param value for Q value(0-15)
	 */
	boolean setQ(int value);

	/**
	 * <p>Set Target for gen2 air protocol</p>
	 * 
	 * @param value for target value(0:'A',1:'B')
	 */
	boolean setTarget(int value);
	
	/**
	 * <p>set work mode: session, profile, target and Q</p>
	 * 
	 */
	default boolean setWorkMode(Gen2.Session session, int profile, int target, int q){
		// Steps run in order session, profile, target, Q and stop at the first failure. Settings
		// already applied are not rolled back.
		try {
			setSession(session);
			setProfile(profile);
		} catch (RfidReaderException exception) {
			exception.printStackTrace();
			return false;
		}
		// Target and Q report failure through their return value, not through an exception.
		if (!setTarget(target)){
			return false;
		}
		if (!setQ(q)){
			return false;
		}
		return true;
	};

	/**
	 * <p>Gets the reader hardware version number.</p>
	 */
	String getHardwareVersion() throws RfidReaderException;

	/**
	 *	<p>Get the reader software version</p>
	 */
	String getSoftwareVersion() throws RfidReaderException;

	/**
	 *  Get reader temperature
	 */
	float getTemperature() throws RfidReaderException;

	/**
	 * Release this reader
	 */
    void release();

	/**
	 * Separate from setTagReadListener; this registers an OnTagReadListener.
	 */
	void setOnTagReadListener(OnTagReadListener listener);

	void removeOnTagReadListener(OnTagReadListener listener);
}
