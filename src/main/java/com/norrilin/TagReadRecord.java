/*
 * Holds one tag read: the tag's identity as a TagData plus antenna, read count, signal strength,
 * channel, read time and optional extra bytes. The constructors copy the arrays they are given.
 * The package-private ones keep PC and CRC inside the TagData, while the public one builds the
 * TagData from the EPC bytes alone, so getPc then returns null.
 */
package com.norrilin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TagReadRecord {
	private int antenna;
	private int count;
	private TagData tagData;
	private byte[] extraData = null;
	private Date time;
	private int channel;
	private int rssi;
	private int reserved;

	static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	public byte[] getExtraData() {
		// Returns the stored array itself, or null when no extra data was given.
		return extraData;
	}

	public int getAntenna() {
		return this.antenna;
	}

	public int getChannel() {
		return channel;
	}

	public byte[] getPc() {
		// Delegates to TagData.PC, which returns a copy, or null for records built by the public
		// constructor.
		return tagData.PC();
	}

	public int getRssi() {
		return this.rssi;
	}

	public int getCount() {
		return this.count;
	}

	public int getReserved() {
		return this.reserved;
	}

	public TagData getTagData() {
		return this.tagData;
	}

	public Date getTime() {
		return this.time;
	}

	public String toString() {
		// Prints "none" when tagData is null; for example "EPC:0AFF ant:1 count:3 rssi:-60".
		String str = String.format("EPC:%s ant:%d count:%d rssi:%d",
				this.tagData == null ? "none" : this.tagData.HexStr(), antenna, count, rssi);
		return str;
	}

	TagReadRecord(byte[] epc, byte[] crc, byte[] pc, int antenna, int count, int rssi, int channel, Date time,
			int reserved) {
		// Keeps the caller's Date reference; this is the only constructor that takes reserved from
		// its arguments.
		tagData = new TagData(pc.clone(), epc.clone(), crc.clone());
		this.antenna = antenna;
		this.count = count;
		this.rssi = rssi;
		this.time = time;
		this.channel = channel;
		this.reserved = reserved;
	}

	TagReadRecord(byte[] data, int antenna, int count, int rssi, int channel, long time, byte[] extraData, byte[] pc,
			byte[] crc) throws ReaderException {

		tagData = new TagData(pc.clone(), data.clone(), crc.clone());
		this.antenna = antenna;
		this.count = count;
		this.rssi = rssi;
		// time is milliseconds since the epoch, wrapped in a new Date.
		this.time = new Date(time);
		this.channel = channel;
		this.reserved = 0;
		// Extra data is copied when present and otherwise stays null.
		if (extraData != null) {
			this.extraData = extraData.clone();
		}

	}

	public TagReadRecord(byte[] data, int antenna, int count, int rssi, int channel, long time, byte[] extraData)
			throws ReaderException {
		// The EPC-only TagData constructor computes the hex string and leaves PC and CRC null.
		tagData = new TagData(data.clone());
		this.antenna = antenna;
		this.count = count;
		this.rssi = rssi;
		this.time = new Date(time);
		this.channel = channel;
		this.reserved = 0;
		if (extraData != null) {
			this.extraData = extraData.clone();
		}
	}
}
