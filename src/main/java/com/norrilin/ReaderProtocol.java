/*
 * Builds command frames for a tag reader, sends them over a ReaderChannel, and checks and decodes
 * the replies. A command frame is the head byte, an options length, a command code, the options
 * and a two-byte CRC. sendCommand assembles the frame, transceive writes it and may retry once,
 * readResponse checks the reply CRC in the shared receiveBuffer, and checkResponse turns any
 * status other than OK into an exception. The nested enums supply wire values and reverse lookups,
 * and the inner classes encode option payloads (tag operations, filters, frequencies, channel
 * masks) or decode reply payloads (inventory lists, metadata, region data). initConnection must
 * run before any method that touches the connection, because the constructor leaves it null.
 */
package com.norrilin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.drarilor.inf.ReaderChannel;
import com.drarilor.inf.ReaderFault;

/**
 * Implements the communication protocol 
 */
public class ReaderProtocol {


	/**
	 * Status byte values found at offset 3 of a reply; checkResponse maps each one other than OK
	 * to an exception category.
	 */
	public enum ResultCode {
		OK(0x00),
		NO_TAG_FOUND(0x01),
		OPTION_ERROR(0x02),
		HIGH_RETURN(0xFF),
		TAG_UNSPPORTED_OR_POWER_LOW(0x20),
		OVER_MEMORY_OR_PC_ERROR(0x21),
		TAG_LOCKED(0x22),
		OPFAILED(0x30),
		ONLY_WRITED_PC(0x31),
		PASSWORD_ERROR_OR_TAG_NO_RESPONE(0x50);
		/**
		 * Reverse lookup from wire value to constant, filled lazily by getEnumItem on its first
		 * call rather than when the enum loads.
		 */
		static Map <Integer, ResultCode> hash = new HashMap<Integer, ResultCode>();
		int value;
		
		ResultCode(int value)
		{
			this.value = value;
		}
		
		private static void populateHash()
		{
			ResultCode []values = ResultCode.values();
			
			for(ResultCode e : values)
			{
				hash.put(e.value, e);
			}
			
		}
		
		/**
		 * Returns the constant whose wire value equals the argument, or null when none does. A
		 * status byte must be masked to 0..255 before 0xFF can match HIGH_RETURN, because an
		 * unmasked byte looks up -1.
		 */
		public static ResultCode getEnumItem(int value)
		{
			if (hash.size() == 0)
				populateHash();
			return hash.get(value);
		}
	}
	
	/**
	 * Command codes written into byte 2 of each frame; getEnumItem maps a reply's command byte
	 * back and returns null for codes not listed.
	 */
	public enum CommandCode {
		WriteFlash(1),
		ReadFlash(2),
		CheckFlash(3),
		ReadyWriteFlash(4),
		
		ClosePwdElarger(6),
		OpenPwdElarger(7),
		RFPwdSet(0x0F),
		FrequencySelect(0x10),
		CustomFrequencySelect(0x11),
		SetSession(0x13),
		
		SetAnt(0x14),
		GetAntSetVal(0x15),
		GetConnetedAnt(0x16),
		
		SingleTagInventry(0x21),
		MuliteTagInventry(0x22),
		WriteEPC(0x23),
		WriteTagMem(0x24),
		LockTag(0x25),
		KillTag(0x26),
		ReadTagMem(0x28),
		FetchTag(0x29),

		ModuleReset(0x0E),
		
		GetModulePwdElarger(0x40),
		GetRFPower(0x41),
		GetCurrentFrequency(0x42),
		GetCurrentSession(0x43),
		GetVersion(0x44),
		
		CarrytoProgram(0x45),
		
		SetIO(0x50),
		GetIOStatus(0x51);
		
		static Map <Integer, CommandCode> hash = new HashMap<Integer, CommandCode>();
		int value;
		
		CommandCode(int value)
		{
			this.value = value;
		}
		
		private static void populateHash()
		{
			CommandCode []values = CommandCode.values();
			
			for(CommandCode e : values)
			{
				hash.put(e.value, e);
			}
			
		}
		
		public static CommandCode getEnumItem(int value)
		{
			if (hash.size() == 0)
				populateHash();
			return hash.get(value);
		}
	}

	/**
	 * Status values with their own meaning in replies to ReadFlash; checkResponse consults this
	 * table instead of the general ResultCode mapping.
	 */
	public enum ReadFlashError {
		ADDRESS_ERROR(2),
		READLENGTH_ERROR(3);
		
		static Map <Integer, ReadFlashError> hash = new HashMap<Integer, ReadFlashError>();
		int value;
		
		ReadFlashError(int value)
		{
			this.value = value;
		}
		
		private static void populateHash()
		{
			ReadFlashError []values = ReadFlashError.values();
			
			for(ReadFlashError e : values)
			{
				hash.put(e.value, e);
			}
			
		}
		
		public static ReadFlashError getEnumItem(int value)
		{
			if (hash.size() == 0)
				populateHash();
			return hash.get(value);
		}
		
	}

	/**
	 * Status values with their own meaning in replies to WriteFlash; checkResponse consults this
	 * table instead of the general ResultCode mapping.
	 */
	public enum WriteFlashError {
		COMMAND_ERROR(1),
		ADDRESS_ERROR(2),
		WFLASH_ERROR(3);
		
		static Map <Integer, WriteFlashError> hash = new HashMap<Integer, WriteFlashError>();
		int value;
		
		WriteFlashError(int value)
		{
			this.value = value;
		}
		
		private static void populateHash()
		{
			WriteFlashError []values = WriteFlashError.values();
			
			for(WriteFlashError e : values)
			{
				hash.put(e.value, e);
			}
			
		}
		
		public static WriteFlashError getEnumItem(int value)
		{
			if (hash.size() == 0)
				populateHash();
			return hash.get(value);
		}
		
	}

	
	/**
	 * Region identifiers sent by RegionConfig.toBytes and read back by its byte constructors;
	 * Custom falls to the default branch in getFrequencies, which returns the list parsed from a
	 * reply.
	 */
	public enum Region2 {
		Custom(0),
		NA(1),
		Europe3(2),
		Korea(3),
		China(4);

		static Map <Integer, Region2> hash = new HashMap<Integer, Region2>();
		int value;
		
		Region2(int value)
		{
			this.value = value;
		}
		
		private static void populateHash()
		{
			Region2 []values = Region2.values();
			
			for(Region2 e : values)
			{
				hash.put(e.value, e);
			}
			
		}
		
		public static Region2 getEnumItem(int value)
		{
			if (hash.size() == 0)
				populateHash();
			return hash.get(value);
		}

	}
	
	/**
	 * Filter selector written into the option byte of tag commands; NoFilterBank (0) means no
	 * filter bytes follow.
	 */
	public enum FilterBank {
		NoFilterBank(0),
		TagIDFilterBank(1),
		TIDFilterBank(2),
		USERFilterBank(3),
		EPCFilterBank(4);
		
		int value;
		
		FilterBank(int value)
		{
			this.value = value;
		}
	}

	/**
	 * Bit OR-ed into the option byte of a bank write; 0x80 lies above every FilterBank value, so
	 * both fit in one byte.
	 */
	public enum WriteMode {
		WordWrite(0),
		BlockWrite(0x80);
		
		int value;
		
		WriteMode(int value)
		{
			this.value = value;
		}
	}

	/**
	 * Single-bit masks matching the bits MetadataFlags.parseFlags tests: 0x01 read count, 0x02
	 * RSSI, 0x04 antenna, 0x08 frequency.
	 */
	public enum MetadataFlag {
		MetadataFlag_TagReadCount(0x01),
		MetadataFlag_RSSI(0x02),
		MetadataFlag_AntenaID(0x04),
		MetadataFlag_Frequency(0x08);

		int value;
		
		MetadataFlag(int value)
		{
			this.value = value;
		}
	}

	/**
	 * Selects the payload layout that TagOperationCommand.toBytes builds.
	 */
	public enum TagOperation {
		WriteEPC,
		WrtieBank,
		ReadBank,
		LockBank,
		KillTag
	}

	/**
	 * Null until initConnection assigns it; every I/O method dereferences it.
	 */
	private ReaderChannel connection;
	/**
	 * Read by getTimeout, which sendCommand uses to restore the channel after its recovery rounds.
	 */
	int timeout;
	int port;
	/**
	 * Set only by initConnection; connect and disconnect leave it unchanged.
	 */
	boolean connected;
	/**
	 * Shared landing area for every reply read by readResponse. It holds 1000 bytes, more than the
	 * largest frame a one-byte length allows (255 + 6 = 261). Each read overwrites the previous
	 * one, so concurrent calls on one instance would share it.
	 */
	byte[] receiveBuffer = new byte[1000];
    /**
     * First byte of every command frame built here.
     */
    private final byte frameHead = (byte) 0xAA;
	
	/**
	 * Creates a protocol instance with the default timeout and port.
	 */
	public ReaderProtocol() {
		timeout = 4000;
		port = 8080;
	}
	
	/**
	 * True if connected.
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Applies fixed timeout, flag and mode values to the channel and probes it with hasData; a
	 * ReaderException from the probe is rethrown as PORT_OP_EORROR carrying the original info.
	 */
	public void connect() throws ReaderException {
		connection.setTimeout(4500);
		connection.setFlags(4500);
		connection.setMode(115200);
		try {
			connection.hasData();
			
		}
		catch(ReaderException e) {
			throw new ReaderException(ReaderException.ERROR.PORT_OP_EORROR, e.GetInfo());
		}
		
	}
	
	public void disconnect() throws ReaderException {
		connection.close();
	}
	
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Passes the value to the channel through setFlags; sendCommand uses this to shorten waits to
	 * 1500 during recovery.
	 */
	public void setTimeout(int value) throws ReaderException {
		connection.setFlags(value);
	}

	/**
	 * Chooses the channel that all later I/O uses. The serial branch opens a new
	 * serial.SerialChannel on the given port name, wraps any failure as a ReaderFault with
	 * PARAMS_EORROR, and marks the instance connected. The other branch keeps the supplied channel
	 * and leaves connected false.
	 */
	void initConnection(AntennaLayout layout, ReaderChannel channel) throws ReaderFault
	{
		if (!channel.getPortName().toLowerCase().contains(""))
		{
			try {
				connection = new serial.SerialChannel(channel.getPortName());
			} catch (Exception e) {
				throw new ReaderFault(ReaderException.ERROR.PARAMS_EORROR, e.getMessage());
			}
			connected = true;
		}
		else
		{
			connection = channel;
			connected = false;
		}
	}
	
	// read Network Configuration
	public ReaderInfo readNetworkConfig() throws ReaderException {
		// Reads a fixed 25-byte reply and decodes it by offset: status at 3 (must be 0), IPv4
		// address at 4..7, netmask at 8..11, gateway at 12..15, six MAC bytes at 16..21 and a
		// big-endian antenna count at 22..23.
		byte[] sendBuffer0 = {};

		connection.write(sendBuffer0, 0, 5);
		byte[] response = new byte[25];
		connection.read(response, 0, 25);

		if (response[3] != 0)
			throw new ReaderErrorInfoException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR, "index 3 not 0");

		// Each octet is masked to 0..255 and followed by a dot, then the trailing dot is cut;
		// bytes C0 A8 01 0A give 192.168.1.10.
		String IPtemp = "";
		for (int i = 0; i < 4; i++)
			IPtemp = IPtemp + (response[4 + i] & 0xFF) + ".";
		String ip = IPtemp.substring(0, IPtemp.length() - 1);

		String NetMasktemp = "";
		for (int i = 0; i < 4; i++)
        	NetMasktemp = NetMasktemp + (response[8 + i] & 0xFF) + ".";
		String mask = NetMasktemp.substring(0, NetMasktemp.length() - 1);

		String GatewayIPtemp = "";
		for (int i = 0; i < 4; i++)
        	GatewayIPtemp = GatewayIPtemp + (response[12 + i] & 0xFF) + ".";
		String gateway = GatewayIPtemp.substring(0, GatewayIPtemp.length() - 1);

		// MAC bytes are joined in decimal with dots, like the addresses, so 0x1A appears as 26
		// rather than in hex.
		String mactemp = "";
		for (int i = 0; i < 6; i++)
			mactemp = mactemp + (response[16 + i] & 0xFF) + ".";
		String mac = mactemp.substring(0, mactemp.length() - 1);

		// High byte times 256 plus low byte: 0x00, 0x04 gives 4.
		int antcount = (response[22] & 0xFF) * 256;
		antcount += response[23] & 0xFF;

		return new ReaderInfo(ip, mac, mask, gateway, antcount);
	}

	// write Network Configuration
	public void writeNetworkConfig(ReaderInfo info) throws ReaderException {
		// The 25-byte frame is head, length 20 (25 minus head, length, command and two CRC bytes),
		// command 0x17, the payload at offsets 3..22 and the CRC at 23..24.
		final byte len = 25;

		byte[] sendBuffer0 = new byte[len];
		sendBuffer0[0] = frameHead;
		sendBuffer0[1] = len - 5;
		sendBuffer0[2] = (byte) (0x17);

		// Four dotted decimal fields are parsed from the ReaderInfo getters: product name to
		// offset 3, hardware version to 7, firmware version to 11, and serial number (six parts)
		// to 15. Too few parts throw ArrayIndexOutOfBoundsException and a non-numeric part throws
		// NumberFormatException, in both cases before anything is sent. Values above 255 keep only
		// their low 8 bits.
		String[] arr0 = info.getProductName().split("\\.");
		byte[] iparr = new byte[] {
				(byte) Integer.parseInt(arr0[0]),
				(byte) Integer.parseInt(arr0[1]),
				(byte) Integer.parseInt(arr0[2]),
				(byte) Integer.parseInt(arr0[3]) 
				};
		System.arraycopy(iparr, 0, sendBuffer0, 3, iparr.length);
		
		arr0 = info.getHardwareVersion().split("\\.");
		byte[] SubnetArr = new byte[] {
				(byte) Integer.parseInt(arr0[0]),
				(byte) Integer.parseInt(arr0[1]),
				(byte) Integer.parseInt(arr0[2]),
				(byte) Integer.parseInt(arr0[3]) 
				};
		System.arraycopy(SubnetArr, 0, sendBuffer0, 7, SubnetArr.length);
		
		arr0 = info.getFirmwareVersion().split("\\.");
		byte[] GatewayArr = new byte[] {
				(byte) Integer.parseInt(arr0[0]),
				(byte) Integer.parseInt(arr0[1]),
				(byte) Integer.parseInt(arr0[2]),
				(byte) Integer.parseInt(arr0[3]) 
				};
		System.arraycopy(GatewayArr, 0, sendBuffer0, 11, GatewayArr.length);
		
		arr0 = info.getSerialNumber().split("\\.");
		byte[] MacArr = new byte[] {
				(byte) Integer.parseInt(arr0[0]),
				(byte) Integer.parseInt(arr0[1]),
				(byte) Integer.parseInt(arr0[2]),
				(byte) Integer.parseInt(arr0[3]),
				(byte) Integer.parseInt(arr0[4]),
				(byte) Integer.parseInt(arr0[5])
				};
		System.arraycopy(MacArr, 0, sendBuffer0, 15, MacArr.length);
		
		// Only the last two bytes of the converted antenna count go into offsets 21..22.
		byte[]Antarr = HexUtil.intToBytes(info.getAntennaCount());
		System.arraycopy(Antarr, 2, sendBuffer0, 21, 2);
		
		// The length byte is nonzero, so computeCommandCrc covers bytes 1..22: length, command and
		// all 20 payload bytes.
		byte[] chk = computeCommandCrc(sendBuffer0);
		System.arraycopy(chk, 0, sendBuffer0, 23, 2);

		connection.write(sendBuffer0, 0, len);

		try {
			// Waits 4 s after sending and reads no reply; an interruption is printed and the
			// method returns normally.
			Thread.sleep(4000L);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends a command with no options as a 5-byte frame whose CRC covers only the length and
	 * command bytes, because computeCommandCrc skips the payload loop when the length is 0. Any
	 * fault whose info is not need_reset is rethrown directly.
	 */
	public byte[] sendCommand(CommandCode cmdcode) throws ReaderException {
		byte[] sendBuffer = new byte[5];
		sendBuffer[0] = frameHead;
		sendBuffer[1] = 0;
		sendBuffer[2] = (byte) cmdcode.value;

		byte[] chk = computeCommandCrc(sendBuffer);
		sendBuffer[3] = chk[0];
		sendBuffer[4] = chk[1];

		byte[] data = null;

		try {
			data = transceive(sendBuffer);
			return data;
		} catch (ReaderFault rfe) {
			if (rfe.GetInfo() == "need_reset") {
				// Recovery lowers the channel timeout to 1500 and runs up to two rounds. Each
				// round writes to the channel and reads 7 bytes. A zero at reply offset 4 flushes
				// the channel and starts the next round, while a nonzero value ends with
				// COMMUNICATION_DATA_EORROR. A fault during a round also flushes; need_reset moves
				// on, and anything else is rethrown after the timeout is restored. Once both
				// rounds pass, the original fault is rethrown.
				int oldTimeout = getTimeout();
				setTimeout(1500);
				byte reTimes = 2;
				byte[] sendBuffer0 = {};
				while (reTimes-- > 0) {
					try {
						connection.write(sendBuffer0, 0, 5);
						byte[] response = new byte[7];
						connection.read(response, 0, 7);
						setTimeout(oldTimeout);

						if (response[4] == 0) {
							reset();
							continue;
						} else {
							setTimeout(oldTimeout);
							throw new ReaderErrorInfoException(
									ReaderException.ERROR.COMMUNICATION_DATA_EORROR, "LAST_CMD_COMUNICATION");
						}

					} catch (ReaderFault ex) {
						reset();
						if (ex.GetInfo() == "need_reset") {
							continue;
						} else {
							setTimeout(oldTimeout);
							throw ex;
						}
					}
				}
			}
			throw rfe;
		}
	}

	/**
	 * The frame is head, options length, command, options, then the CRC high byte and low byte;
	 * three option bytes give an 8-byte frame with the CRC at offsets 6 and 7. The length byte
	 * keeps only the low 8 bits of options.length.
	 */
	public byte[] sendCommand(CommandCode cmdcode, byte[] options) throws ReaderException {
		byte[] sendBuffer = new byte[5 + options.length];
		sendBuffer[0] = frameHead;
		sendBuffer[1] = (byte) options.length;
		sendBuffer[2] = (byte) cmdcode.value;

		for (int i = 0; i < options.length; i++)
			sendBuffer[i + 3] = options[i];

		byte[] chk = computeCommandCrc(sendBuffer);
		sendBuffer[3 + options.length] = chk[0];
		sendBuffer[3 + options.length + 1] = chk[1];

		byte[] data = null;

		try {
			data = transceive(sendBuffer);
			return data;
		} catch (ReaderFault rfe) {
			// Same recovery sequence as the overload without options, with reTimes counting down
			// the two rounds.
			if (rfe.GetInfo() == "need_reset") {
				int oldTimeout = getTimeout();
				setTimeout(1500);
				byte reTimes = 2;
				byte[] sendBuffer0 = {};
				while (reTimes-- > 0) {
					try {
						connection.write(sendBuffer0, 0, 5);
						byte[] response = new byte[7];
						connection.read(response, 0, 7);
						setTimeout(oldTimeout);

						if (response[4] == 0) {
							reset();
							continue;
						} else {
							setTimeout(oldTimeout);
							throw new ReaderErrorInfoException(
									ReaderException.ERROR.COMMUNICATION_DATA_EORROR, "");
						}

					} catch (ReaderFault ex) {
						reset();
						if (ex.GetInfo() == "need_reset") {
							continue;
						} else {
							setTimeout(oldTimeout);
							throw ex;
						}
					}
				}
			}
			throw rfe;
		}
	}

	
	/**
	 * Writes the frame and reads its reply. An exception that carries info is rethrown unchanged.
	 * Otherwise, as after readResponse's CRC mismatch, it waits 1.5 s, flushes, writes the frame
	 * again and reads once more, and a second failure propagates. A write failure on the retry is
	 * only printed.
	 */
	private byte[] transceive(byte[] frame) throws ReaderException {
		try {
			connection.write(frame, 0, frame.length);
			return readResponse(frame[2]);
		}
		catch(ReaderException e) {
			if (e.GetInfo() != "")
				throw e;
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				connection.flush();
				connection.write(frame, 0, frame.length);
			} catch (ReaderException e1) {
				e1.printStackTrace();
			}
			
			return readResponse(frame[2]);

		}
	}

	/**
	 * Little-endian: byte 0 is least significant, so {0x10, 0x27, 0, 0} gives 10000. Any length
	 * other than 4 throws PARAMS_EORROR.
	 */
	private int bytesToInt(byte[] bytearray) throws ReaderErrorInfoException {
		if (bytearray.length != 4)
			throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "ReverseToInt");

		return (int) ((((bytearray[3]&0xff) << 24) | ((bytearray[2]&0xff) << 16) | ((bytearray[1]&0xff) << 8) | (bytearray[0]&0xff)));

	}

	/**
	 * Big-endian, unlike bytesToInt: {0x01, 0x2C} gives 300. Values with the high bit set come out
	 * negative, so {0xFF, 0xFE} gives -2.
	 */
	private short bytesToShort(byte[] bytearray) throws ReaderErrorInfoException {
		if (bytearray.length != 2)
			throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "ReverseToShort");

		return (short) ( ((bytearray[0]&0xff) << 8) | (bytearray[1]&0xff));

	}
	
	/**
	 * Unboxes in list order; a null element throws NullPointerException.
	 */
	public static byte[] toByteArray(List<Byte> list)
    {
    	byte[] ret = new byte[list.size()];
    	int i = 0;
    	for (Byte e : list)
    		ret[i++] = e;
    	return ret;
    }
	
	public static int[] toIntArray(List<Integer> list)
    {
    	int[] ret = new int[list.size()];
    	int i = 0;
    	for (Integer e : list)
    		ret[i++] = e;
    	return ret;
    }

	/**
	 * Boxes each byte so that primitive arrays can be appended to a List<Byte> through
	 * Arrays.asList.
	 */
	private Byte[] toByteObjects(byte[] bytes)
    {
    	int length = bytes.length;
    	Byte[] ret = new Byte[length];
    	for (int i=0 ; i<length ; i++)
    	{
    		ret[i] = bytes[i];
    	}
    			
    			
    	return ret;
    }
	
	
	/**
	 * 计算内部通信命令的crc
	 */
	private byte[] computeCommandCrc(byte[] a) {
		// Starts from 0xFFFF and feeds the length and command bytes. When the length byte is
		// nonzero it then feeds a.length - 5 bytes from offset 3, which is everything between the
		// command byte and the two trailing CRC slots. The head byte is never included, and the
		// result is high byte first, matching how callers store it.
		short crc16 = -1;
		crc16 = crc16Update(crc16, a[1]);
		crc16 = crc16Update(crc16, a[2]);
		if (a[1] != 0) {
			for (int i = 0; i < a.length - 5; i++) {
				crc16 = crc16Update(crc16, a[i + 3]);
			}
		}
		byte[] x = new byte[2];
		x[0] = (byte) ((crc16 & 0xFF00) >> 8);
		x[1] = (byte) (crc16 & 0x00FF);

		return x;
	}
	
	/**
	 * 计算内部通信响应的crc
	 */
	private byte[] computeResponseCrc(byte[] a) {
		// Unlike the command variant, the array passed in holds no CRC slots, so every byte from
		// offset 1 to the end is fed; readResponse passes head, length, command, status and data.
		short crc16 = -1;// 0xFFFF
		crc16 = crc16Update(crc16, a[1]);
		crc16 = crc16Update(crc16, a[2]);

		for (int i = 0; i < a.length - 3; i++) {
			crc16 = crc16Update(crc16, a[i + 3]);
		}
		byte[] x = new byte[2];
		x[0] = (byte) ((crc16 & 0xFF00) >> 8);
		x[1] = (byte) (crc16 & 0x00FF);
		return x;
	}

	/**
	 * Feeds one byte into the CRC-16 (polynomial 0x1021), most significant bit first.
	 */
	private short crc16Update(short crc16, byte x) {
		// Processes x one bit at a time, most significant first, using a mask that walks from 0x80
		// down to 0x01.
		byte[] values = new byte[2];

		boolean[] bits = new boolean[16];
		boolean temp;
		int left;
		int right;
		int Swapcount = 0;
		byte mask = (byte) (0x80);
		for (int i = 0; i < 8; i++) {
			// These loops spread crc16 into bits, and the swaps below reverse each half, which
			// leaves bits[0] holding bit 15 of crc16; only that entry is read afterwards.
			values[0] = (byte) ((crc16 & 0xFF00) >> 8);
			values[1] = (byte) (crc16 & 0x00FF);

			for (int j = 0; j < 8; j++) {
				if (((values[0] >> j) & 0x01) == 1)
					bits[j] = true;
				else
					bits[j] = false;
			}

			for (int j = 8; j < 16; j++) {
				if (((values[1] >> (j - 8)) & 0x01) == 1)
					bits[j] = true;
				else
					bits[j] = false;
			}

			for (Swapcount = 0, left = 0, right = 7; Swapcount < 8 / 2; left++, right--, Swapcount++) {
				temp = bits[left];
				bits[left] = bits[right];
				bits[right] = temp;
			}

			for (Swapcount = 0, left = 8, right = 15; left < 12; left++, right--, Swapcount++) {
				temp = bits[left];
				bits[left] = bits[right];
				bits[right] = temp;
			}
			
			// Shift-register step: note the outgoing top bit, shift left, bring in the current
			// data bit as bit 0, and XOR the polynomial if the top bit was 1. With crc16 0x8000
			// and a data bit of 0, the result is 0x0000 ^ 0x1021 = 0x1021.
			byte bitNum1 = (byte) (bits[0] ? 1 : 0);			
			crc16 = (short) (crc16 << 1);
			byte root = (byte) (x & mask);

			if (root != 0)
				crc16 = (short) (crc16 + 1);

			if (bitNum1 != 0)
				crc16 ^= 0x1021;

			// Masking with 0x7F clears the sign bit that the arithmetic shift of a negative byte
			// would copy in, so 0x80 becomes 0x40 and not 0xC0.
			mask = (byte) ((mask >> 1) & 0x7F);

		}
		return crc16;
	}
	
	/**
	 * Only flushes the channel; sendCommand calls it between recovery rounds.
	 */
	public void reset() throws ReaderException {
		connection.flush();
	}
	
	
	/**
	 * Reads a reply into receiveBuffer and checks it. Byte 1 gives the data length n, so the frame
	 * spans n + 6 bytes: head, length, command, status, n data bytes and the CRC. The CRC computed
	 * over the first n + 4 bytes is compared with the two bytes at offset n + 4; for n = 3 the
	 * frame is 9 bytes with the CRC at 7..8. A match goes through checkResponse and returns the
	 * whole frame. A mismatch waits 1.5 s, flushes and throws COMMUNICATION_DATA_EORROR.
	 */
	private byte[] readResponse(byte cmdcode) throws ReaderException {
		connection.read(receiveBuffer, 0, 0);
		int length = receiveBuffer[1] & 0xFF;

		byte[] crc = new byte[length + 6];
		System.arraycopy(receiveBuffer, 0, crc, 0, crc.length);

		byte[] checksum = new byte[length + 4];
		System.arraycopy(crc, 0, checksum, 0, checksum.length);
		byte[] crcresult = computeResponseCrc(checksum);

		if (HexUtil.readShort(crc, length+4) == HexUtil.readShort(crcresult, 0))
		{
			checkResponse(crc);
			return crc;
		}
		else
		{
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			connection.flush();
			throw new ReaderErrorInfoException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR, "");
		}

	}

	/**
	 * Returns quietly only for status OK. ReadFlash and WriteFlash replies always throw from their
	 * own tables, including for statuses those tables lack (PARAMS_EORROR for ReadFlash,
	 * UNDEFINE_EORROR for WriteFlash), so the general table below is reached only for other
	 * commands.
	 */
	private void checkResponse(byte[] response) throws ReaderException {

		byte errcode = response[3];
		byte blockLength = response[1];
		byte CMDcode = response[2];

		if (ResultCode.getEnumItem(errcode) == ResultCode.OK) {
			return;
		}
		
		if (CommandCode.getEnumItem(CMDcode) == CommandCode.ReadFlash) {
			ReadFlashError error = ReadFlashError.getEnumItem(errcode);
			if (error == null)
				throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, errcode);
			switch (error) {
			
			case ADDRESS_ERROR:
				throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, errcode);
				
			case READLENGTH_ERROR:
				throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, errcode);
				
			default:
				throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, errcode);		
			}
		}

		if (CommandCode.getEnumItem(CMDcode) == CommandCode.WriteFlash){
			WriteFlashError error = WriteFlashError.getEnumItem(errcode);
			if (error == null)
				throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, errcode);
			switch (error) {
			case ADDRESS_ERROR:
				throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, errcode);
				
			case WFLASH_ERROR:
				throw new ReaderCodeException2(ReaderException.ERROR.OPFAILED_EORROR, errcode);
				
				
			case COMMAND_ERROR:
				throw new ReaderErrorInfoException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR, errcode);
				
				
			default:
				throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, errcode);
			}
		}
		// Masking with 0xFF lets status 0xFF match HIGH_RETURN; values with no constant throw
		// UNDEFINE_EORROR.
		ResultCode result = ResultCode.getEnumItem(errcode & 0xFF);
		if (result == null)
			throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, errcode);
		switch (result) 
		{
		case NO_TAG_FOUND:
			throw new ReaderErrorInfoException(ReaderException.ERROR.OPFAILED_EORROR, errcode);

		case OPTION_ERROR:
			throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, errcode);

		// HIGH_RETURN, like WFLASH_ERROR above, throws ReaderCodeException2 instead of
		// ReaderErrorInfoException.
		case HIGH_RETURN:
			throw new ReaderCodeException2(ReaderException.ERROR.HARDWAREALERT_EORROR, errcode);

		case TAG_UNSPPORTED_OR_POWER_LOW:
			throw new ReaderErrorInfoException(ReaderException.ERROR.OPFAILED_EORROR, errcode);

		case OVER_MEMORY_OR_PC_ERROR:
			throw new ReaderErrorInfoException(ReaderException.ERROR.OPFAILED_EORROR, errcode);

		case TAG_LOCKED:
			throw new ReaderErrorInfoException(ReaderException.ERROR.TAG_EORROR, errcode);

		case OPFAILED:
			throw new ReaderErrorInfoException(ReaderException.ERROR.OPFAILED_EORROR, errcode);

		case ONLY_WRITED_PC:
			throw new ReaderErrorInfoException(ReaderException.ERROR.OPFAILED_EORROR, errcode);

		case PASSWORD_ERROR_OR_TAG_NO_RESPONE:
			throw new ReaderErrorInfoException(ReaderException.ERROR.OPFAILED_EORROR, errcode);

		default:
			throw new ReaderErrorInfoException(ReaderException.ERROR.UNDEFINE_EORROR, errcode);
		}
	}

	/**
	 * Holds the parameters for one tag read, write, lock or kill and serializes them as command
	 * options. Each constructor sets the operation and fills only the fields that this operation's
	 * layout in toBytes reads.
	 */
	public class TagOperationCommand {
		TagOperation operation;
		Gen2.MemBankE bank;
		int timeout;
		int address;
		int readLength;
		int option;
		BankFilter filter;
		MetadataFlags flags;
		byte[] accessPassword;
		byte[] writeData;
		int writeLength;
		short lockMask;
		short lockAction;

		public TagOperationCommand(int timeout0, Gen2.MemBankE bank0, int address0, int readLength0,
				BankFilter filter0, MetadataFlags flags0, byte[] password0)
		{
			operation = TagOperation.ReadBank;
			bank = bank0;
			timeout = timeout0;
			address = address0;
			readLength = readLength0;

	    	// The option byte carries the filter's bank selector, or 0 when no filter is given.
	    	if(filter0 == null) { option = FilterBank.NoFilterBank.value; }
	    	else { option = filter0.getBank().value; }

			filter = filter0;
			flags = flags0;
			accessPassword = password0;
		}

		public TagOperationCommand(int timeout0, Gen2.MemBankE bank0, int address0, byte[] data0,
				BankFilter filter0, MetadataFlags flags0, byte[] password0, WriteMode mode)
		{
			operation = TagOperation.WrtieBank;
			timeout = timeout0;
			address = address0;
			bank = bank0;

	    	if(filter0 == null) { option = FilterBank.NoFilterBank.value; }
	    	else { option = filter0.getBank().value; }

	    	// The write mode bit is OR-ed in, so a TID filter (2) with BlockWrite (0x80) gives
	    	// 0x82.
	    	option |= (byte) mode.value;
			filter = filter0;
			flags = flags0;
			accessPassword = password0;
			writeData = data0;
			// Null data throws NullPointerException here, before any frame is built.
			writeLength = data0.length;
		}

		public TagOperationCommand(int timeout0, BankFilter filter0, byte[] password0, short lockMask0, short lockAction0)
		{
			operation = TagOperation.LockBank;
			timeout = timeout0;

	    	if(filter0 == null) { option = FilterBank.NoFilterBank.value; }
	    	else { option = filter0.getBank().value; }

			filter = filter0;
			accessPassword = password0;
			lockMask = lockMask0;
			lockAction = lockAction0;
		}

		/**
		 * Lock with the mask and action as two bytes each, high byte first.
		 */
		public TagOperationCommand(int timeout0, BankFilter filter0, byte[] password0, byte[] lockMask0, byte[] lockAction0)
		{
			// Combines each two-byte array high byte first, so {0x01, 0x80} becomes 0x0180; each
			// array needs at least two bytes.
			this(timeout0, filter0, password0, (short) ((lockMask0[0] & 0xFF) << 8 | lockMask0[1] & 0xFF),
					(short) ((lockAction0[0] & 0xFF) << 8 | lockAction0[1] & 0xFF));
		}

		public TagOperationCommand(int timeout0, BankFilter filter0, byte[] password0)
		{
			operation = TagOperation.KillTag;
			timeout = timeout0;

	    	if(filter0 == null) { option = FilterBank.NoFilterBank.value; }
	    	else { option = filter0.getBank().value; }

			filter = filter0;
			accessPassword = password0;
		}

		/**
		 * Common prefix: the timeout as two bytes, high first (1000 gives 0x03, 0xE8), then the
		 * option byte and two zero bytes. The operation's own fields follow, with the filter bytes
		 * always last when a filter exists.
		 */
		public byte[] toBytes() throws ReaderErrorInfoException
		{
		    List<Byte> lb = new ArrayList<Byte>();
		    List<Integer> li = new ArrayList<Integer>();

		    lb.addAll(Arrays.asList(new Byte[] { (byte) ((timeout & 0xFF00) >> 8), (byte) (timeout & 0x00FF) }));
		    lb.add((byte) option);
		    lb.add((byte) 0x00);
		    lb.add((byte) 0x00);

		    switch (operation)
		    {
		    // Kill layout: access password, one zero byte, then the filter.
		    case KillTag:
		    	lb.addAll(Arrays.asList(toByteObjects(accessPassword)));
		    	lb.add((byte) 0x00);
		    	if (filter != null)
		    		lb.addAll(Arrays.asList(toByteObjects(filter.toBytes())));
		    	break;

		    // Lock layout: access password, then mask and action as two bytes each, high byte
		    // first.
		    case LockBank:
		    	lb.addAll(Arrays.asList(toByteObjects(accessPassword)));
		    	lb.addAll(Arrays.asList(new Byte[] { (byte) ((lockMask & 0xFF00) >> 8), (byte) (lockMask & 0x00FF) }));
		    	lb.addAll(Arrays.asList(new Byte[] { (byte) ((lockAction & 0xFF00) >> 8), (byte) (lockAction & 0x00FF) }));
		    	if (filter != null)
		    		lb.addAll(Arrays.asList(toByteObjects(filter.toBytes())));
		    	break;

		    // Read layout: metadata flags if set, the bank ordinal, a 4-byte address high first,
		    // one length byte, the access password, then the filter. The bank is sent as its
		    // ordinal in Gen2.MemBankE, so reordering that enum changes what is sent.
		    case ReadBank:
		    	if (flags != null)
		    		lb.addAll(Arrays.asList(toByteObjects(flags.toBytes())));
		    	lb.add((byte) bank.ordinal());
		    	lb.addAll(Arrays.asList(new Byte[] {
		    			(byte) ((address & 0xFF000000) >> 24),
		    			(byte) ((address & 0x00FF0000) >> 16),
		    			(byte) ((address & 0x0000FF00) >> 8),
		    			(byte) (address & 0x000000FF) }));
		    	lb.add((byte) readLength);
		    	lb.addAll(Arrays.asList(toByteObjects(accessPassword)));
		    	if (filter != null)
		    		lb.addAll(Arrays.asList(toByteObjects(filter.toBytes())));
		    	break;

		    // Same as the bank write below but without the bank and address fields.
		    case WriteEPC:
		    	if (flags != null)
		    		lb.addAll(Arrays.asList(flags.toByteObjects()));
		    	lb.add((byte) (writeData.length / 2));
		    	lb.addAll(Arrays.asList(toByteObjects(writeData)));
		    	lb.addAll(Arrays.asList(toByteObjects(accessPassword)));
		    	if (filter != null)
		    		lb.addAll(Arrays.asList(toByteObjects(filter.toBytes())));
		    	break;

		    case WrtieBank:
		    	if (flags != null)
		    		lb.addAll(Arrays.asList(flags.toByteObjects()));
		    	// The word count is the byte length halved, so a 5-byte array announces 2 words
		    	// while all 5 bytes still follow.
		    	lb.add((byte) (writeData.length / 2));
		    	lb.addAll(Arrays.asList(toByteObjects(writeData)));
		    	lb.add((byte) bank.ordinal());
		    	lb.addAll(Arrays.asList(new Byte[] {
		    			(byte) ((address & 0xFF000000) >> 24),
		    			(byte) ((address & 0x00FF0000) >> 16),
		    			(byte) ((address & 0x0000FF00) >> 8),
		    			(byte) (address & 0x000000FF) }));
		    	lb.addAll(Arrays.asList(toByteObjects(accessPassword)));
		    	if (filter != null)
		    		lb.addAll(Arrays.asList(toByteObjects(filter.toBytes())));
		    	break;

		    default:
		    	break;
		    }

		    return ReaderProtocol.toByteArray(lb);
		}
	}

	/**
	 * Decodes a metadata flag word into four booleans plus flagCount, the number of metadata bytes
	 * each tag record carries. InventoryResponse, TagInfo and ResponseFrame rely on flagCount
	 * agreeing with the fields TagInfo reads for the set flags.
	 */
	public class MetadataFlags {
		boolean tagReadCountFlag;
		boolean rssiFlag;
		boolean antennaIdFlag;
		boolean frequencyFlag;
		int flags;
		int flagCount;
		
		public MetadataFlags(int f){
			flags = f;
			parseFlags();
		}

		private void parseFlags()
		{
			flagCount = 0;
			
	    	// The bits 0x08, 0x04, 0x02 and 0x01 are tested in turn and add 4 (frequency), 1
	    	// (antenna), 1 (RSSI) and 2 (read count) bytes; flags 0x0B gives 2 + 1 + 4 = 7. Bits
	    	// above 0x08 are ignored.
	    	for(int i = 0; i < 4; i++)
	    	{
	        	int t = flags & (0x08 >> i);
	        	
	        	switch(i)
	        	{
	        	case 0:
	        		if(t > 0)
	        		{
	        			frequencyFlag = true;
	        			flagCount+=4;
	        		}
	        		else{ frequencyFlag = false; }
	        		break;
	        	case 1:
	        		if(t > 0)
	        		{
	        			antennaIdFlag = true;
	        			flagCount+=1;
	        		}
	        		else{ antennaIdFlag = false; }
	        		break;
	        	case 2:
	        		if(t > 0)
	        		{
	        			rssiFlag = true;
	        			flagCount+=1;
	        		}
	        		else{ rssiFlag = false; }
	        		break;
	        	case 3:
	        		if(t > 0)
	        		{
	        			tagReadCountFlag = true;
	        			flagCount+=2;
	        		}
	        		else{ tagReadCountFlag = false; }
	        		break;
	        	}
	    	}
		}

		/**
		 * Reads the two bytes high first through bytesToShort; a negative short sign-extends, but
		 * parseFlags only looks at the low four bits.
		 */
		public MetadataFlags(byte[] f) throws ReaderErrorInfoException {
			flags = (int) bytesToShort(f);
			parseFlags();
		}

		public boolean hasTagReadCount() {
			return tagReadCountFlag; 
		}
		
		public boolean hasRssi() {
			return rssiFlag; 
		}
	
		public boolean hasAntennaId() {
			return antennaIdFlag; 
		}
		
		public boolean hasFrequency() {
			return frequencyFlag; 
		}

		public int getFlagCount() {
			return flagCount; 
		}

		/**
		 * High byte first, the inverse of the byte-array constructor.
		 */
		public byte[] toBytes()
		{
			byte[] bytes = new byte[2];
			bytes[1] = (byte) (flags & 0x00FF);
			bytes[0] = (byte) ((flags & 0xFF00) >> 8); 
			return bytes; 
		}

		public Byte[] toByteObjects()
		{
			byte[] bytes = toBytes();
			Byte[] b = new Byte[bytes.length];
			for(int i = 0; i < bytes.length; i++)
			{
				b[i] = bytes[i];
			}
			return b;
		}
	};

	/**
	 * Option payload made of the two flag bytes followed by one zero byte.
	 */
	public class MetadataFlagsPayload {
		MetadataFlags flags;
		
		public MetadataFlagsPayload(int f) {
			flags = new MetadataFlags(f);
		}

		public byte[] toBytes() {
    		List<Byte> lb = new ArrayList<Byte>();
    		List<Integer> li = new ArrayList<Integer>();
    		
    		lb.addAll(Arrays.asList(flags.toByteObjects()));
    		
    		lb.add((byte)0x00);
    		
    		return ReaderProtocol.toByteArray(lb);
		}
	}

	/**
	 * Converts a Gen2 tag filter into the reader's filter option bytes and back.
	 */
	public class BankFilter  {
		FilterBank bank;
		int address;
		int bitLength;
		byte[] data;
		
		public BankFilter(Gen2.Gen2TagFilter flt) throws ReaderErrorInfoException
		{
			// A null filter yields NoFilterBank, which serializes to no bytes.
			if (flt == null)
			{
				bank = FilterBank.NoFilterBank;
				return;
			}
			
			// Inverted filters and the RESERVED bank both throw PARAMS_EORROR.
			if (flt.invert)
			{
				throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "invert unsupported");	
			}
			
			switch((Gen2.MemBankE) flt.GetAttribe())
			{
			case RESERVED:
				throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "RESERVED unsupported");			

			case USER:
				bank = FilterBank.USERFilterBank;
				break;
				
			case TID:
				bank = FilterBank.TIDFilterBank;
				break;
				
			case EPC:
				bank = FilterBank.EPCFilterBank;
				break;

			default:
				break;
			}
			
			address = flt.Filteraddress();
			bitLength = flt.Filterlength();
			data = flt.FilterData();
		}

		public FilterBank getBank() {
			return bank;
		}

		/**
		 * Layout: a 4-byte address high first, the bit length as one byte, then the filter data
		 * rounded up to whole bytes with a minimum of one. A 12-bit filter takes 2 data bytes, for
		 * 7 bytes in total. Data shorter than that count throws PARAMS_EORROR, and extra data
		 * bytes are dropped.
		 */
		public byte[] toBytes() throws ReaderErrorInfoException
		{
	    	if (bank == FilterBank.NoFilterBank)
	    	{
	    		return new byte[0];
	    	}
			int bytesCount = 0;
			if (bitLength % 8 == 0)
				bytesCount += bitLength / 8;
			else
				bytesCount += bitLength / 8 + 1;

			if (bytesCount == 0)
				bytesCount += 1;
	    	
	    	byte[] temp = new byte[5+bytesCount];

	    	if (data.length  < bytesCount)
	    	{
    			throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "filter data lengh error");	    		
	    	}
	    	
	        temp[0] = (byte)((address & 0xFF000000) >> 24);
	        temp[1] = (byte)((address & 0x00FF0000) >> 16);
	        temp[2] = (byte)((address & 0x0000FF00) >> 8);
	        temp[3] = (byte)(address & 0x000000FF);
	        temp[4] = (byte)bitLength;
	        
	    	for(int i = 0; i < bytesCount; i++)
	        {
	    		temp[5+i] = data[i];
	        }
	    	
	    	return temp;

		}
		
		/**
		 * Returns null for NoFilterBank; TagIDFilterBank keeps the EPC bank default.
		 */
		public Gen2.Gen2TagFilter toGen2Filter()
		{
			Gen2.MemBankE mb = Gen2.MemBankE.EPC;
			
			switch(bank)
			{
			case NoFilterBank:
				return null;
			case EPCFilterBank:
				mb = Gen2.MemBankE.EPC;
				break;
			case TagIDFilterBank:
				break;
			case TIDFilterBank:
				mb = Gen2.MemBankE.TID;
				break;
			case USERFilterBank:
				mb = Gen2.MemBankE.USER;
				break;
			}
			return new Gen2.Gen2TagFilter(mb, address, data, bitLength);
		}

	}

	/**
	 * Stores a frequency as a count of 100-unit steps using integer division, so 915250 becomes
	 * 9152 and reads back as 915200. toBytes keeps only the low 8 bits of that count, and the byte
	 * constructor sign-extends, so step bytes of 0x80 and above read back negative.
	 */
	public class FrequencyCode {
		int value;

		public FrequencyCode(int freq) {
			value = freq / 100;
		}

		public int getFrequency() {
			return value * 100;
		}

		public byte[] toBytes() {
			return new byte[] { (byte) value };
		}

		public FrequencyCode(byte b) {
			value = (int) b;
		}
	}

	/**
	 * One count byte followed by each value as 4 bytes, high byte first; two values give 9 bytes.
	 * More than 255 values wrap the count byte.
	 */
	public class FrequencyListCommand {
		int[] values;
		
		public FrequencyListCommand(int[] f){
			values = f;
		}
		
		 public byte[] toBytes()
		 {
        	byte[] temp = new byte[1+values.length*4];
        	temp[0] = (byte)values.length;

        	for (int i = 0; i < values.length; i++)
        	{
        		temp[1+i*4] = (byte)((values[i] & 0xFF000000) >> 24);
        		temp[2+i*4] = (byte)((values[i] & 0x00FF0000) >> 16);
        		temp[3+i*4] = (byte)((values[i] & 0x0000FF00) >> 8);
        		temp[4+i*4] = (byte)(values[i] & 0x000000FF);
        	}
        	
    	    return temp;
		 }
	}

	/**
	 * Parses an inventory reply payload: the flag word (2 bytes), a more-data byte and a tag count
	 * byte, then for each tag its flagCount metadata bytes, a 2-byte big-endian length and that
	 * many tag bytes. Any exception during parsing, including one from a short payload, is
	 * rethrown as UNDEFINE_EORROR with its message.
	 */
	public class InventoryResponse
	{
		MetadataFlags  flags;
		boolean hasMore;
		TagInfo[] tags;

		public InventoryResponse(byte[] payload) throws ReaderException 
		{
			try {
		        byte[] temp = new byte[2];
		        System.arraycopy(payload, 0, temp, 0, 2);
		        flags = new MetadataFlags(temp);
		        
		        if ( payload[2] == 0)
		        	hasMore = false;
		        else
		        	hasMore = true;
		        
		        // The count is a signed byte, so 0x80..0xFF are negative and make the array
		        // allocation throw, which the catch turns into UNDEFINE_EORROR.
		        int count = payload[3];
		        tags = new TagInfo[count];
		        int pos = 4;
		        
		        if(payload[3] > 0)
		        {
		        	for (int i = 0; i < tags.length; i++)
		        	{
			            byte[] extra = new byte[flags.getFlagCount()];
			            System.arraycopy(payload, pos, extra, 0, extra.length); pos+=extra.length;
			            temp = new byte[2];
			            System.arraycopy(payload, pos, temp, 0, 2); pos+=2;
			            short len = bytesToShort(temp);
			            
			            byte[] tagData = new byte[len];
			            System.arraycopy(payload, pos, tagData, 0, len); pos+=tagData.length;
			            tags[i] = new TagInfo(tagData, len, extra, flags);
		        	}
		        }
			}
			catch(Exception e)
			{
				throw new ReaderException(ReaderException.ERROR.UNDEFINE_EORROR, e.getMessage()); 
				
			}
	        
	        
		}

		public int getTagCount() {
			return tags.length;
		}
		
		/**
		 * Returns null, not an empty array, when the reply held no tags; every record is stamped
		 * with the current time.
		 */
		public TagReadRecord[] toTagInfos()
		{
			if(tags.length > 0)
			{
				TagReadRecord[] ls = new TagReadRecord[tags.length];
				
				for(int i = 0; i < tags.length; i++)
				{
					ls[i] = new TagReadRecord(
							tags[i].getEpc(),
							tags[i].crc,
							tags[i].pc,
							tags[i].getAntennaId(),
							tags[i].getReadCount(),
							tags[i].getRssi(),
							tags[i].getFrequency(),
							new Date(),
							0
							);
				}
				
				return ls;
			}
			else
				return null;
		}
	};

	/**
	 * Reads a type byte, a big-endian 2-byte address at offsets 1..2 and a signed count byte at
	 * offset 3.
	 */
	public class FrameHeader {
		byte type;
		short address;
		int count;
		
		public FrameHeader(byte[] payload)
		{
			type = payload[0];
	        byte[] temp = new byte[2];
	        System.arraycopy(payload, 1, temp, 0, 2);
	        address = (short)(((temp[0]&0xff) << 8) | (temp[1]&0xff));
	        count = payload[3];
		}
		
		public int getCount(){ return count;}
	}

	/**
	 * Splits a full reply frame into head, length, command, status, data and CRC without verifying
	 * the CRC.
	 */
	public class ResponsePacket {
		private int head;
		private int length;
		private int command;
		private byte[] crc;
		private byte[] data;
		private byte singleByte;
		private boolean singleByteData;
		private int status = -1;

		public byte[] getData() {
			return data;
		}

		public int getLength() {
			return length;
		}

		public byte getSingleByte() {
			return singleByte;
		}

		public ResultCode getStatus() {
			return ResultCode.getEnumItem(status);
		}

		/**
		 * The length byte selects the data shape. A length of 1 stores the byte at offset 4 in
		 * both singleByte and data, a larger length copies len bytes from offset 4, and 0 leaves
		 * data null. The CRC is taken from the last two bytes of the array, so the array must end
		 * exactly at the frame's CRC.
		 */
		public void parse(byte[] frame)
		{
			crc = new byte[2];
			head = frame[0];
			int len = frame[1] & 0xFF;
			length = len;
			command = frame[2];
			status = frame[3];

			if (len == 1)
			{
				singleByte = frame[4];
				data = new byte[1];
				data[0] = singleByte;
				singleByteData = true;
			}
			else if (len > 1)
			{
				data = new byte[len];
				System.arraycopy(frame, 4, data, 0, len);
				singleByteData = false;
			}
			else
			{
				singleByte = 0;
				data = null;
			}

			crc[0] = frame[frame.length - 2];
			crc[1] = frame[frame.length - 1];
		}
	}
	
	/**
	 * Tag memory read back: the bytes as words, high byte first.
	 */
	public class TagMemory {
		byte[] data;

		public TagMemory(byte[] data0) {
			data = data0;
		}

		/**
		 * Even indices fill a word's high byte and odd indices its low byte, so {0x12, 0x34, 0x56}
		 * gives {0x1234, 0x5600}.
		 */
		public short[] toShorts() {
			short[] words = new short[(data.length + 1) / 2];
			for (int i = 0; i < data.length; i++)
				words[i / 2] |= (short) ((data[i] & 0xFF) << (i % 2 == 0 ? 8 : 0));
			return words;
		}
	}

	/**
	 * Options for selecting tags: the word count as 2 bytes high first, the filter bank byte, two
	 * zero bytes and the filter bytes. The constructor sets flags to null, so only the filter
	 * check in toBytes adds bytes after the prefix.
	 */
	public class TagSelectCommand {
		int bank;
		int wordCount;
		BankFilter filter;
		MetadataFlags flags;
		
		public TagSelectCommand(int wordCount0, BankFilter filter0)
		{
			wordCount = wordCount0;
			filter = filter0;
			
	    	if(filter == null) { this.bank = FilterBank.NoFilterBank.value; }
	    	else { this.bank = filter.getBank().value; }

			
			flags = null;
		}

	   public byte[] toBytes() throws ReaderErrorInfoException
	   {
		    List<Byte> lb = new ArrayList<Byte>();
		    List<Integer> li = new ArrayList<Integer>();
		    
    		lb.addAll(Arrays.asList(toByteObjects(( new byte[] { (byte) ((wordCount & 0xFF00) >> 8), (byte) (wordCount & 0x00FF)}) )));

    		lb.add((byte)bank);
    		lb.add((byte)0x00);
    		lb.add((byte)0x00);

    		if (flags != null)
    			lb.addAll(Arrays.asList(toByteObjects(filter.toBytes())));
    		
    		if  (filter != null)
    			lb.addAll(Arrays.asList(toByteObjects(filter.toBytes())));
    		
    		return ReaderProtocol.toByteArray(lb);
	   }
	}	
	
	/**
	 * Maps between RegionCode, the reader's Region2 byte and a frequency list. Only Europe3 has a
	 * non-empty built-in list, the other fixed lists are empty, and Custom returns whatever the
	 * byte-array constructor parsed.
	 */
	public class RegionConfig {
		
		private int[] koreaFrequencies = new int[] {};
		private int[] europe3Frequencies = new int[] { 865700, 866300, 866900, 867500 };
		private int[] naFrequencies = new int[] {};
		private int[] chinaFrequencies = new int[] {};
		
		Region2 region;

		int[] frequencies;
		
		/**
		 * Only China, Europe3, Korea and NA are accepted; any other RegionCode throws
		 * PARAMS_EORROR.
		 */
		public RegionConfig(RegionCode code) throws ReaderErrorInfoException
		{
			switch(code)
			{
			case China:
				region = Region2.China;
				break;
			case Europe3:
				region = Region2.Europe3;
				break;
			case Korea:
				region = Region2.Korea;
				break;
			case NA:
				region = Region2.NA;
				break;
			default:
				throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "R902Region Unsupported");	
			}
				
		}

		public int[] getFrequencies()
		{
			int[] temp;
			switch(region)
			{
			case China:
				temp = chinaFrequencies;
				break;
			case Europe3:
				temp = europe3Frequencies;
				break;
			case Korea:
				temp = koreaFrequencies;
				break;
			case NA:
				temp = naFrequencies;
				break;
			default:
				temp = frequencies;
				break;
			}
			return temp;
		}

		public Region2 getRegion() {
			return region;
		}
		
		public RegionCode toRegionEnum()
		{
			switch(region)
			{
			case China:
				return RegionCode.China;
			case Europe3:
				return RegionCode.Europe3;
			case Korea:
				return RegionCode.Korea;
			case NA:
				return RegionCode.NA;
			default:
				return RegionCode.Unknown;
			}
			
		}

		public byte[] toBytes() {
			return new byte[] {(byte)region.value};
		}

		/**
		 * A region value with no Region2 constant gives a null region, which getRegion then
		 * returns.
		 */
		public RegionConfig(byte regionValue)
		{
			region = Region2.getEnumItem((int)regionValue);
		}

		/**
		 * Layout: a region byte, a signed count byte, then count big-endian 16-bit values, each
		 * multiplied by 50; 0x43, 0x80 gives 17280 × 50 = 864000. Because bytesToShort is signed,
		 * values of 0x8000 and above come out negative. A count of zero or less leaves frequencies
		 * null.
		 */
		public RegionConfig(byte[] data) throws ReaderErrorInfoException 
		{
			region = Region2.getEnumItem(data[0]);
			
			int count = data[1];
			
			if (count > 0)
			{
				frequencies = new int[count];
				
				for(int i = 0; i < frequencies.length; i++)
				{
					byte[] temp = new byte[2];
		            System.arraycopy(data, 2+i*2, temp, 0, 2);
		            int val = (int) bytesToShort(temp);
		            
		            frequencies[i] = val*50;
				}
			}
			
		}
	}

	/**
	 * Packs channel numbers 1..16 into two bitmask bytes.
	 */
	public class ChannelMask {
		int[] channels;

		public ChannelMask(int[] channels0) {
			channels = channels0;
		}

		public byte[] toBytes() {
			byte[] temp = new byte[2];

			// channels 1 to 8 go to the first byte, 9 to 16 to the second
			for (int i = 0; i < channels.length; i++) {
				// For example, {1, 3, 10} gives 0x05, 0x02. The loop stops at the first channel
				// above 16, so any later entries are skipped.
				if (channels[i] <= 8) {
					temp[0] = (byte) (temp[0] | (byte) (1 << (channels[i]-1)));
				} else if (channels[i] <= 16)
					temp[1] = (byte) (temp[1] | (byte) (1 << (channels[i]-9)));
				else
					break;
			}

			return temp;
		}
	}

	/**
	 * Splits one tag record into PC (2 bytes), EPC (length − 4 bytes) and CRC (2 bytes), then
	 * reads the metadata bytes in the order read count, RSSI, antenna, frequency, each only when
	 * its flag is set.
	 */
	public class TagInfo{
		
		byte[] pc;
		byte[] epc;
		byte[] crc;
		TagExtra extra = new TagExtra();
		
        int readCount;
        int frequency;
        int epcLength;
        
        public TagInfo(byte[] value, int length, byte[] extra0, MetadataFlags flags0) throws ReaderErrorInfoException
        {
        	int pos = 0;
        	epcLength = length - 4;
        	
	        pc = new byte[2];
	        System.arraycopy(value, pos, pc, 0, pc.length);pos+=pc.length;
	        epc = new byte[epcLength];
	        System.arraycopy(value, pos, epc, 0, epc.length);pos+=epc.length;
	        crc = new byte[2];
	        System.arraycopy(value, pos, crc, 0, crc.length);pos+=crc.length;

            pos = 0;
            // The read count is big-endian through bytesToShort, while the frequency is
            // little-endian through bytesToInt. With read count and frequency flags set, extra0
            // holds 2 + 4 bytes and the frequency starts at index 2.
            if (flags0.hasTagReadCount())
            {
            	extra.readCountBytes = new byte[] {extra0[0], extra0[1]};
            	readCount = bytesToShort(extra.readCountBytes); pos+=2;
            }
            if (flags0.hasRssi()) { extra.rssi = extra0[pos++]; }
            if (flags0.hasAntennaId()) { extra.antennaId = extra0[pos++]; }
            if (flags0.hasFrequency()) {
            	extra.frequencyBytes = new byte[] { extra0[pos], extra0[pos + 1], extra0[pos + 2], extra0[pos + 3] };
            	frequency = bytesToInt( extra.frequencyBytes); pos+=4;
            }
        }
        
		public byte[] getEpc() {
			return epc;
		}
		
		public int getRssi() {
			return extra.rssi;
		}
		public int getAntennaId(){
			return extra.antennaId;
		}
		
		public int getReadCount() {
			return readCount;
		}
		public int getFrequency() {
			return frequency;
		}		
	};

	/**
	 * Raw metadata fields filled by TagInfo and ResponseFrame; fields for absent flags stay zero
	 * or null.
	 */
	public class TagExtra{
		public byte rssi;
		public byte antennaId;

		public byte[] readCountBytes;
		public byte[] frequencyBytes;
	}

	/**
	 * Keeps a code together with its 4 bytes, high byte first, so 0x01020304 gives {1, 2, 3, 4}.
	 */
	public class ErrorInfo
	{
		int code;
		
	   byte[] codeBytes;
		
		public ErrorInfo(int value)
		{
			this.code = value;
			codeBytes = new byte[4];
			codeBytes[0] = (byte) ((value & 0xFF000000) >> 24);
			codeBytes[1] = (byte) ((value & 0x00FF0000) >> 16);
			codeBytes[2] = (byte) ((value & 0x0000FF00) >> 8);
			codeBytes[3] = (byte) (value & 0x000000FF);
		}

		public byte[] getBytes() {
			return codeBytes;
		}
	};

	/**
	 * Decodes a raw frame with its own layout and prints both the frame and its data in hex to
	 * standard output. Offsets 0..1 are the header, 2 is the command and 3..4 hold a big-endian
	 * CRC. When command bit 0x10 is set, a 2-byte flag word and its metadata follow at offset 5,
	 * and everything after that is data.
	 */
	public class ResponseFrame {
		public ResponseFrame(byte[] sourceData) throws ReaderException
		{
			try 
			{
				System.out.println("Revd:");
				{
					String st = "";
					for(int i = 0; i < sourceData.length; i++)
						st += HexUtil.byteToHex(sourceData[i]) + " ";
					System.out.println(st);
				}
		        header = new byte[2];
		        System.arraycopy(sourceData, 0, header, 0, 2);
		        
		        
		        // A first byte of 0xFF marks the frame as an error; parsing continues either way.
		        if((0xFF& header[0]) == 0xFF)
		        {
		        	isError = true;
		        }
		        else
		        {
		        	isError = false;
		        }
		        
		        command = sourceData[2];
		        
		        byte[] temp = new byte[2];
		        System.arraycopy(sourceData, 3, temp, 0, 2);
		        crc = bytesToShort(temp);// H L
		        
		        int pos = 5;
		        
		        if((command & 0x10) != 0)
		        {
		            temp = new byte[2];
		            System.arraycopy(sourceData, pos, temp, 0, 2); pos+=2;
		            flags = new MetadataFlags(temp);
		            
		            payload = new byte[flags.getFlagCount()];
		            System.arraycopy(sourceData, pos, payload, 0, payload.length);
		            
		            // metadataValue keeps the last metadata field parsed, so with both read count
		            // and frequency present it holds the frequency.
		            int curpos = 0;
		            if(flags.hasTagReadCount())
		            {
			            metadata.readCountBytes = new byte[2];
			            System.arraycopy(payload, 0, metadata.readCountBytes, 0, 2);
			            metadataValue = bytesToShort(metadata.readCountBytes);
			            curpos +=2;
		            }
		            
		            if(flags.hasRssi())
		            {
			            metadata.rssi = payload[curpos++];
		            }
		            
		            if(flags.hasAntennaId())
		            {
			            metadata.antennaId = payload[curpos++];
		            }
		            
		            if(flags.hasFrequency())
		            {
			            metadata.frequencyBytes = new byte[4];
			            System.arraycopy(payload, curpos, metadata.frequencyBytes, 0, metadata.frequencyBytes.length);
			            metadataValue = bytesToInt(metadata.frequencyBytes);
			            curpos +=4;
		            }
		        }

		        // Data starts after the optional section. With flags 0x0002 (RSSI only), the flags
		        // occupy 5..6, the one metadata byte sits at 7 and data begins at 8. Without bit
		        // 0x10, payload stays null and data begins at 5.
		        pos += payload == null ? 0 : payload.length;
		        
				data = new byte[sourceData.length - pos];
		        System.arraycopy(sourceData, pos, data, 0, data.length);pos+=data.length;

		        
		        {
		        	System.out.println("Revd:");
					String st = "";
					for(int i = 0; i < data.length; i++)
						st += HexUtil.byteToHex(data[i]) + " ";
					System.out.println(st);
				}
		        
					        
			} catch (Exception e) {
				// Any parsing failure, such as a frame shorter than 5 bytes, is printed and
				// rethrown as UNDEFINE_EORROR.
				System.out.println(e.getMessage());
				throw new ReaderException(ReaderException.ERROR.UNDEFINE_EORROR, e.getMessage());
			}
	        

		}
		
		byte[] header;
		boolean isError;
		int command;
		short crc;
		MetadataFlags flags;
		TagExtra metadata = new TagExtra();
		byte[] payload;
		byte[] data;
		
		int metadataValue;
		
		/**
		 * Same big-endian word packing as TagMemory.toShorts; an odd last byte lands in the high
		 * half, so {0xAB} gives {0xAB00}.
		 */
		public short[] toShortArray()
		{
			short[] s = new short[(data.length % 2) == 0 ? data.length / 2 : data.length / 2 + 1];
			short temp = 0;
			for (int i = 0; i < data.length; i += 2) {
				temp = data[i];
				s[i / 2] = (short) (temp & 0xFF);
				s[i / 2] = (short) (s[i / 2] << 8);
				if (i < data.length - 1)
					s[i / 2] = (short) (s[i / 2] | (data[i + 1] & 0xFF));
			}
			return s;
		}
	};
}
