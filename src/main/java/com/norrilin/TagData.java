package com.norrilin;

/**
 * Holds EPC bytes with an optional PC and CRC. Every accessor except HexStr returns a copy, so
 * callers cannot change the stored arrays.
 */
public class TagData {
	private byte[] pc;
	private byte[] crc;
	private byte[] data;
	private String hexstr;

	/**
	 * The hex string is upper-cased but not checked against data.
	 */
	public static TagData build(byte[] data, String hexstr, boolean copy) {
		TagData result = new TagData();
		result.hexstr = hexstr.toUpperCase();
		// With copy false the caller's array is shared. Later changes to it show in Epc() but not
		// in hexstr, which is fixed here.
		result.data = copy ? data.clone() : data;
		result.pc = null;
		result.crc = null;
		return result;
	}

	public static TagData build(byte[] data, boolean copy) {
		TagData result = new TagData();
		result.hexstr = HexUtil.encodeHex(data);
		result.data = copy ? data.clone() : data;
		result.pc = null;
		result.crc = null;
		return result;
	}

	/**
	 * Null for every constructor that takes no CRC.
	 */
	public byte[] CRC() {
		return this.crc != null ? this.crc.clone() : null;
	}

	public byte[] Epc() {
		return this.data.clone();
	}

	public String HexStr() {
		return this.hexstr;
	}

	public byte[] PC() {
		return pc != null ? pc.clone() : null;
	}

	/**
	 * constructor
	 * 
	 * @param pc  pc byte array
	 * @param epc byte array
	 * @param crc crc byte array
	 */
	public TagData(byte[] pc, byte[] epc, byte[] crc) {
		// All three arrays must be non-null, or clone() throws NullPointerException.
		this.pc = pc.clone();
		this.data = epc.clone();
		this.crc = crc.clone();
		this.hexstr = HexUtil.bytesToHex(epc);
	}

	public TagData(byte[] epc, byte[] crc) {
		this.data = epc.clone();
		this.hexstr = HexUtil.bytesToHex(epc);
		this.pc = null;
		this.crc = crc.clone();
	}

	/**
	 * constructor with hex string
	 * 
	 * @param hexstr       epc hex string
	 * @param crc_hex_code crc hex string;
	 */
	public TagData(String hexstr, String crc_hex_code) throws ReaderException {
		// The hex string is kept in the caller's case. An odd-length string is decoded with a
		// trailing zero nibble, so "ABC" becomes AB C0.
		this.hexstr = hexstr;
		this.data = HexUtil.hexToBytes(hexstr);
		this.pc = null;
		this.crc = HexUtil.hexToBytes(crc_hex_code);
	}

	/**
	 * constructor
	 * 
	 * @param epc byte array
	 */
	public TagData(byte[] epc) throws ReaderException {
		this.hexstr = HexUtil.bytesToHex(epc);
		this.data = epc.clone();
		this.pc = null;
		this.crc = null;
	}

	/**
	 * constructor with hex string
	 * 
	 * @param hexstr epc hex string
	 */
	public TagData(String hexstr) throws ReaderException {
		this.hexstr = hexstr;
		this.data = HexUtil.hexToBytes(hexstr);
		this.pc = null;
		this.crc = null;
	}

	private TagData() {
	}
}
