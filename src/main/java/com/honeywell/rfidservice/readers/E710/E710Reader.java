/*
 * Drives an RFID reader over the framed link provided by AbstractCommunication: each operation
 * builds a packet with CommandModel, sends it through transceive or transceiveChecked with a
 * CommandMatcher that picks out the answering frame, then parses the reply and treats a first
 * payload byte of 0 as success. Tag access (read, write, lock, kill) is scoped by a bank filter
 * pushed to the reader with setFilter, remembered in filterBank under bankLock, and cleared again
 * with a null filter once the access ends. Inventories go through performRead, which sends the
 * start command and then either leaves an infinite read streaming into verify, which hands each
 * tag to the registered listeners, or drains incoming frames on worker threads until a count, a
 * time limit or an end marker is reached. Reads are stopped by readUntilDone, which sends the
 * reset command and clears the shared read state. Region queries and settings translate between
 * RegionV2 and FrequencyBand through two static tables.
 */
package com.honeywell.rfidservice.readers.E710;

import app.reader.ReaderException2;
import com.honeywell.rfidservice.rfid.ReaderModel;
import comm.ReferenceHolder;
import com.honeywell.rfidservice.readers.E710.CommandModel.Command;
import com.honeywell.rfidservice.readers.E710.CommandModel.Packet;
import com.honeywell.rfidservice.readers.E710.CommandModel.Reply;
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
import com.honeywell.rfidservice.utils.FileUtil;
import com.honeywell.rfidservice.utils.OnFileReadEachPart;
import logging.Logger;
import parallel.ParallelRunner;
import parallel.TimeoutTask;
import protocol.AbstractCommunication;
import protocol.RfidCommunication;
import transport.ReadCallback;
import transport.TagReadListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class E710Reader extends AbstractCommunication {
	/**
	 * Gates the hex dumps of sent and received frames in the matchers; being static, it applies to
	 * every instance at once.
	 */
	static boolean debugEnabled = false;
	/**
	 * Both timeouts are in milliseconds (they are added to System.currentTimeMillis in
	 * performRead): 1000 for ordinary commands and 500 for the quick version query.
	 */
	private static final int defaultTimeout = TimeoutLevel.Level_9.getValue2();
	private static final int quickTimeout = TimeoutLevel.Level_7.getValue2();

	/**
	 * Called once per received tag frame during a collected read; returning true means the frame
	 * was taken as a result, which only matters for counting in READ_CERTAIN_COUNT mode, and
	 * throwing aborts the worker with that message.
	 */
	interface CommandCallback {
		boolean onCommand(CommandModel.Packet response) throws ReaderException2;
	}

	/**
	 * Fixed wait steps in milliseconds, from 10 up to 3000; getValue2 returns the raw number.
	 */
	static enum TimeoutLevel {
		Level_1(10),
		Level_2(20),
		Level_3(50),
		Level_4(100),
		Level_5(200),
		Level_6(300),
		Level_7(500),
		Level_8(800),
		Level_9(1000),
		Level_10(2000),
		Level_11(3000);
		TimeoutLevel(int value) {
			mValue = value;
		}
		int getValue2() {
			return mValue;
		}
		private final int mValue;
	}

	/**
	 * Regions and their equivalent frequency bands
	 */
	private static final Map<RegionV2, FrequencyBand> regionToBandMap = new HashMap<>();
	/**
	 * Inverse of regionToBandMap; the static block below fills both entry by entry, so a region
	 * added to one table needs its mirror line in the other.
	 */
	private static final Map<FrequencyBand, RegionV2> bandToRegionMap = new HashMap<>();

	static {
	// Twenty-six regions are registered; allRegions is built from this map's key set, so its order
	// follows HashMap iteration rather than the order of these lines.
	regionToBandMap.put(RegionV2.China, FrequencyBand.CHINA_MAINLAND);
	regionToBandMap.put(RegionV2.NA, FrequencyBand.FCC);
	regionToBandMap.put(RegionV2.Europe, FrequencyBand.ETSI_LOWER);
	regionToBandMap.put(RegionV2.Brazil, FrequencyBand.BRAZIL);
	regionToBandMap.put(RegionV2.Japan, FrequencyBand.JAPAN);
	regionToBandMap.put(RegionV2.Thailand, FrequencyBand.THAILAND);
	regionToBandMap.put(RegionV2.Korea, FrequencyBand.KOREA);
	regionToBandMap.put(RegionV2.Singapore, FrequencyBand.SINGAPORE);
	regionToBandMap.put(RegionV2.Indonesia, FrequencyBand.INDONESIA);
	regionToBandMap.put(RegionV2.HongKong, FrequencyBand.HONG_KONG);
	regionToBandMap.put(RegionV2.India, FrequencyBand.INDIA);
	regionToBandMap.put(RegionV2.Serbia, FrequencyBand.SERBIA);
	regionToBandMap.put(RegionV2.Bahrain, FrequencyBand.BAHRAIN);
	regionToBandMap.put(RegionV2.Qatar, FrequencyBand.QATAR);
	regionToBandMap.put(RegionV2.Tunisia, FrequencyBand.TUNISIA);
	regionToBandMap.put(RegionV2.Aruba, FrequencyBand.ARUBA);
	regionToBandMap.put(RegionV2.Canada, FrequencyBand.CANADA);
	regionToBandMap.put(RegionV2.Chile, FrequencyBand.CHILE);
	regionToBandMap.put(RegionV2.Mexico, FrequencyBand.MEXICO);
	regionToBandMap.put(RegionV2.SaudiArabia, FrequencyBand.SAUDI_ARABIA);
	regionToBandMap.put(RegionV2.UAE, FrequencyBand.UAE);
	regionToBandMap.put(RegionV2.Colombia, FrequencyBand.COLOMBIA);
	regionToBandMap.put(RegionV2.Kuwait, FrequencyBand.KUWAIT);
	regionToBandMap.put(RegionV2.Malaysia, FrequencyBand.MALAYSIA);
	regionToBandMap.put(RegionV2.SouthAfrica, FrequencyBand.SOUTH_AFRICA);
	regionToBandMap.put(RegionV2.Peru, FrequencyBand.PERU);
	bandToRegionMap.put(FrequencyBand.CHINA_MAINLAND, RegionV2.China);
	bandToRegionMap.put(FrequencyBand.FCC, RegionV2.NA);
	bandToRegionMap.put(FrequencyBand.ETSI_LOWER, RegionV2.Europe);
	bandToRegionMap.put(FrequencyBand.BRAZIL, RegionV2.Brazil);
	bandToRegionMap.put(FrequencyBand.JAPAN, RegionV2.Japan);
	bandToRegionMap.put(FrequencyBand.THAILAND, RegionV2.Thailand);
	bandToRegionMap.put(FrequencyBand.KOREA, RegionV2.Korea);
	bandToRegionMap.put(FrequencyBand.SINGAPORE, RegionV2.Singapore);
	bandToRegionMap.put(FrequencyBand.INDONESIA, RegionV2.Indonesia);
	bandToRegionMap.put(FrequencyBand.HONG_KONG, RegionV2.HongKong);
	bandToRegionMap.put(FrequencyBand.INDIA, RegionV2.India);
	bandToRegionMap.put(FrequencyBand.SERBIA, RegionV2.Serbia);
	bandToRegionMap.put(FrequencyBand.BAHRAIN, RegionV2.Bahrain);
	bandToRegionMap.put(FrequencyBand.QATAR, RegionV2.Qatar);
	bandToRegionMap.put(FrequencyBand.TUNISIA, RegionV2.Tunisia);
	bandToRegionMap.put(FrequencyBand.ARUBA, RegionV2.Aruba);
	bandToRegionMap.put(FrequencyBand.CANADA, RegionV2.Canada);
	bandToRegionMap.put(FrequencyBand.CHILE, RegionV2.Chile);
	bandToRegionMap.put(FrequencyBand.MEXICO, RegionV2.Mexico);
	bandToRegionMap.put(FrequencyBand.SAUDI_ARABIA, RegionV2.SaudiArabia);
	bandToRegionMap.put(FrequencyBand.UAE, RegionV2.UAE);
	bandToRegionMap.put(FrequencyBand.COLOMBIA, RegionV2.Colombia);
	bandToRegionMap.put(FrequencyBand.KUWAIT, RegionV2.Kuwait);
	bandToRegionMap.put(FrequencyBand.MALAYSIA, RegionV2.Malaysia);
	bandToRegionMap.put(FrequencyBand.SOUTH_AFRICA, RegionV2.SouthAfrica);
	bandToRegionMap.put(FrequencyBand.PERU, RegionV2.Peru);
	}

	/**
	 * All known regions, and the regions reported as supported by the reader
	 */
	private static final RegionV2[] allRegions = regionToBandMap.keySet().toArray(new RegionV2[0]);
	/**
	 * Starts as the full region list and is replaced by loadSupportRegions with whatever the
	 * reader reports; static, so every instance sees the last loaded list.
	 */
	private static RegionV2[] supportRegions = allRegions;

	/**
	 * Variables used for Read operations
	 */
	private TagReadOption readOption = null;
	/**
	 * Set by performRead before the start command and read by verify to decode streamed frames;
	 * readUntilDone resets all three once a stop succeeds.
	 */
	private TagAdditionData additionData = null;
	/**
	 * True only while an infinite read is running; verify delivers tag frames to listeners only
	 * while this is set.
	 */
	private boolean pendingRead = false;
	/**
	 * Decides whether a received frame answers the sent command. Frames shorter than 5 bytes never
	 * match; an exact match per CommandModel wins; otherwise the low nibble of byte 3 and all of
	 * byte 4 must agree. For example a sent byte 3 of 0x21 and a received 0x11 both reduce to 1,
	 * so only byte 4 decides.
	 */
	private final CommandMatcher compareCallback = (sentCmd, recvCmd) -> {
		if (debugEnabled) {
			Logger.debug("E710Communication", "Recv CB Compare: " + ByteUtils.bytes2HexStr_v3(sentCmd) + " " + ByteUtils.bytes2HexStr_v3(recvCmd));
		}
		if (sentCmd == null || sentCmd.length < 5 || recvCmd == null || recvCmd.length < 5) {
			return false;
		}
		if (CommandModel.isExactMatch(sentCmd, recvCmd)) {
			return true;
		}
		if ((sentCmd[3]&0x0F) != (recvCmd[3]&0x0F)) {
			Logger.warn("E710Communication", "Command expect type<" + (sentCmd[3]&0x0F) + "> but got type<" + (recvCmd[3]&0x0F) + ">");
			return false;
		}
		if ((sentCmd[4]&0xFF) != (recvCmd[4]&0xFF) ) {
			Logger.warn("E710Communication", "Command expect <" + (sentCmd[4]&0xFF) + "> but got <" + (recvCmd[4]&0xFF) + ">");
			return false;
		}
		return true;
	};
	/**
	 * Stricter matcher for setting commands: the frame must pass compareCallback and its byte 3
	 * must also satisfy CommandModel.isValidCode.
	 */
	private final CommandMatcher writeCompareCallback = (sentCmd, recvCmd) -> {
		if (compareCallback.isResponse(sentCmd, recvCmd)) {
			return CommandModel.isValidCode(recvCmd[3]);
		}
		return false;
	};

	protected E710Reader(ReferenceHolder connection) {
		super(connection);
	}

	/**
	 * Holds only the connection; build passes it through unchanged, so a builder without
	 * setConnection yields a reader with a null connection.
	 */
	public static class Builder {
		private ReferenceHolder connection = null;
		public Builder setConnection(ReferenceHolder connection) {
			this.connection = connection;
			return this;
		}
		public E710Reader build() {
			return new E710Reader(connection);
		}
	}

	/**
	 * Frame boundaries are found entirely by CommandModel.parseFrame; this class adds no framing
	 * of its own.
	 */
	@Override
	protected ParseResult parseFrame(byte[] data, int offset, int available) {
		return CommandModel.parseFrame(data, offset, available);
	}

	private interface DataCallback {
		void onData(byte[] data);
	}

	/**
	 * Last filter sent to the reader by setFilter; read by performRead and verify under bankLock
	 * so a filter change and a frame check never see half an update.
	 */
	private BankInfo filterBank = null;
	/**
	 * Bank requested by readWithFilter for a continuous read; verify passes it to matchFilter as
	 * the start-address source.
	 */
	private BankInfo targetBank = null;
	private final Object bankLock = new Object();
	/**
	 * Decode state carried across frames in verify: lastResponse and pendingData are handed back
	 * to decodeRecord with the next frame and cleared when a read ends.
	 */
	private Reply lastResponse = null;
	private byte[] pendingData = null;
	/**
	 * Single-element array reused for every listener callback in verify, so a listener that keeps
	 * the array sees its element replaced by the next tag.
	 */
	private TagReadData[] readBuffer = null;

	/**
	 * Runs a read and gathers its tags into a map keyed by TagRecord.getKey, merging repeat
	 * sightings of the same key with merge. The map is locked because up to five drain workers may
	 * call the callback at once. The returned array follows HashMap iteration order, and one entry
	 * exists per distinct key.
	 */
	private TagReadData[] readTagsInternal(ReadRequestBuilder readRequestBuilder) throws ReaderException2 {
		Map<Object, TagRecord> record = new HashMap<>();
		CommandCallback commandCallback = (response)->{
			TagAdditionData additionData = readRequestBuilder.getAdditionData();
			TagReadOption readOption = readRequestBuilder.getReadOption();
			// Bank id -1 is passed when the request carries no addition data.
			TagRecord tagRecord = CommandModel.toTagRecord(response, additionData==null?-1:TagAdditionData.getBankId(additionData), readOption);
			if (tagRecord != null) {
				// A tag that fails the request's bank filters is rejected by returning false, so
				// it is neither recorded nor counted toward a certain-count limit.
				if (!matchFilter(tagRecord.getTagData(), readRequestBuilder.getBankInfo(), readRequestBuilder.getBanks())) {
					return false;
				}
				// A per-tag access error is only logged; the tag is still recorded with its error
				// code.
				if (tagRecord.getTagData().errorCode != 0) {
					Logger.warn("E710Communication", "Error while reading tag " + ByteUtils.bytes2HexStr_v3(tagRecord.getTagData().epc) + " reason: " + TagAccessErrorCodes.describe(tagRecord.getTagData().errorCode));
				}
				synchronized (record) {
					TagRecord tr = record.get(tagRecord.getKey());
					if (tr == null) {
						record.put(tagRecord.getKey(), tagRecord);
					} else {
						tr.merge(tagRecord);
					}
				}
				return true;
			}
			return false;
		};
		//perform read
		performRead(readRequestBuilder, false, commandCallback);
		//fetch tag data
		int index = 0;
		// In READ_INFINITELY mode performRead returns right after the start command and the
		// callback is never driven, so the array is sized from whatever the map holds at that
		// point.
		TagReadData[] tagReadData = new TagReadData[record.size()];
		for (Map.Entry<Object, TagRecord> tagRecord : record.entrySet()) {
			TagData tagData = tagRecord.getValue().getTagData();
			tagReadData[index] = tagData.toTagReadData();
			index++;
		}
		return tagReadData;
	}

	/**
	 * Index 0 yields the reset command bytes and 1 the version command bytes; any other index
	 * returns null.
	 */
	@Override
	public byte[] getRawResponse(int index) {
		switch (index) {
			case 0: return CommandModel.resetCommand().toBytes();
			case 1: return CommandModel.versionCommand().toBytes();
			default: return null;
		}
	}

	/**
	 * Searches the buffer for a frame answering the reset or the version command
	 */
	@Override
	public RfidCommunication.CommandInfo parseResponse(byte[] data) {
		// found stays false unless a matching frame is located; offset and length then describe
		// that frame within data.
		RfidCommunication.CommandInfo location = new RfidCommunication.CommandInfo();
		byte[] frame = null;
		int offset = 0;
		ParseResult parsed;
		while (true) {
			parsed = CommandModel.parseFrame(data, offset, data.length - offset);
			// An incomplete parse means no further whole frame exists from this offset, so the
			// search ends without a match.
			if (!parsed.complete) {
				return location;
			}
			// The copy buffer is reused and only reallocated when a longer frame turns up.
			if (frame == null || frame.length < parsed.length) {
				frame = new byte[parsed.length];
			}
			System.arraycopy(data, parsed.offset, frame, 0, parsed.length);
			if (compareCallback.isResponse(CommandModel.resetCommand().toBytes(), frame)
					|| compareCallback.isResponse(CommandModel.versionCommand().toBytes(), frame)) {
				break;
			}
			// Restarts the scan one byte after the start of the rejected frame rather than after
			// its end, so a frame beginning inside it is still tried.
			offset = parsed.offset + 1;
		}
		location.found = true;
		location.offset = parsed.offset;
		location.length = parsed.length;
		return location;
	}

	/**
	 * Sends the reset command without waiting for a matching reply; false only when sending
	 * throws.
	 */
	private boolean resetReader() {
		Packet packet = CommandModel.resetCommand();
		try {
			sendBlocking(packet.toBytes());
			return true;
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		return false;
	}

	/**
	 * Returns null when there is no reply, the reply is invalid, or its payload is empty;
	 * otherwise the band list decoded by CommandModel.
	 */
	private List<FrequencyBand> fetchSupportedRegionList() {
		Packet packet = CommandModel.supportedRegionsCommand();
		byte[] reply = null;
		try {
			reply = transceive(packet.toBytes(), TimeoutLevel.Level_7.getValue2(), this.compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload == null || response.payload.length <= 0) {
					return null;
				}
				return CommandModel.parseBandList(response);
			}
		}
		return null;
	}
	/**
	 * Replaces the shared supportRegions with one slot per reported band. A band that
	 * FrequencyBand.toRegionV2 cannot convert is logged and its slot is left null, because the
	 * index still advances. On failure the previous list stays in place.
	 */
	private boolean loadSupportRegions() {
		List<FrequencyBand> bandList = fetchSupportedRegionList();
		if (bandList != null) {
			supportRegions = new RegionV2[bandList.size()];
			int index = 0;
			for (FrequencyBand band : bandList) {
				try {
					supportRegions[index] = FrequencyBand.toRegionV2(band);
				} catch (ReaderException2 e) {
					Logger.logException(e);
					Logger.error("E710Communication", e.getMessage());
				}
				index++;
			}
			return true;
		} else {
			Logger.error("E710Communication", "Failed to get support frequency bands list");
			return false;
		}
	}

	/**
	 * Reloads the supported regions each time the connection resumes; a failed load is only
	 * logged.
	 */
	@Override
	public void resume() {
		super.resume();
		loadSupportRegions();
	}

	/**
	 * waitIdle and clearBuffer are forwarded to transceiveChecked; returns null when the query
	 * fails or its reply is invalid.
	 */
	private String getVersion(boolean waitIdle, boolean clearBuffer) {
		Packet packet = CommandModel.versionCommand();
		byte[] reply = null;
		try {
			reply = transceiveChecked(packet.toBytes(), quickTimeout, compareCallback, waitIdle, clearBuffer);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				return CommandModel.parseSoftwareVersion(result.tagData);
			}
		}
		return null;
	}

	/**
	 * Starts an inventory and feeds the received tag frames to the callback
	 */
	private void performRead(ReadRequestBuilder request, boolean useDeadline, CommandCallback callback) throws ReaderException2 {
		// A limit of 0 or less means no caller limit, and defaultTimeout (1000 ms) is used
		// wherever a duration is needed.
		long timeout = request.getLimit();
		// With useDeadline the deadline is fixed before setup, so setup time counts against the
		// budget; without it the deadline is set after the start reply. Both callers in this class
		// pass false.
		long deadline = useDeadline ? System.currentTimeMillis() + (timeout <= 0L ? defaultTimeout : timeout) : 0L;
		// The current filter is copied under the lock and added to the request so the start
		// command carries the same filter the reader was given.
		synchronized (bankLock) {
			BankInfo filter = filterBank;
			if (filter != null) {
				request.addBankValue(filter);
			}
		}
		// Hook for subclasses to adjust the request before it is encoded; empty here.
		prepareRead(request);
		// Published before the start command so verify can decode frames of an infinite read as
		// soon as they arrive.
		additionData = request.getAdditionData();
		readOption = request.getReadOption();
		pendingRead = request.isInfinite();
		final Packet readPacket = CommandModel.readCommand(request.getParamSet());
		if (readPacket == null) {
			throw new ReaderException2("Failed to generate Read EPC Tag command");
		}
		// Waits for the start reply with the limit plus 200 ms, or 1000 ms without a limit; for
		// example a 3000 ms limit waits 3200 ms. Both waitIdle and clearBuffer are true.
		byte[] reply = transceiveChecked(readPacket.toBytes(), timeout <= 0L ? defaultTimeout : 200L + timeout, compareCallback, true, true);
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				byte[] payload = result.tagData.payload;
				// A nonzero first payload byte is a start failure: OTHER_ERROR becomes a generic
				// message and any other code uses its description. A missing or invalid reply does
				// not throw here, and collection continues.
				if (payload != null && payload.length > 0) {
					byte code = payload[0];
					if (code != 0) {
						if (ReadErrorCodes.OTHER_ERROR == ReadErrorCodes.fromCode(code)) {
							throw new ReaderException2("Failed to read tags");
						}
						throw new ReaderException2(ReadErrorCodes.describe(result.tagData.payload[0]));
					}
				}
			}
		}
		if (!useDeadline) {
			deadline = System.currentTimeMillis() + (timeout <= 0L ? defaultTimeout : timeout);
		}
		// READ_INFINITELY returns at this point, leaving the reader streaming and verify
		// delivering tags until stopRead.
		if (ReadRequestBuilder.ReadMode.READ_INFINITELY != request.getMode()) {
			if (useDeadline) {
				timeout = deadline - System.currentTimeMillis();
			} else if (ReadRequestBuilder.ReadMode.READ_CERTAIN_COUNT == request.getMode() && 0L == timeout) {
				timeout = defaultTimeout;
			}
			// Arrays let the worker lambdas update shared values: counter holds the accepted count
			// and the target count. Certain-count mode uses a single worker, so the counter is
			// only ever touched by one thread.
			final int[] counter = {0, request.getCount()};
			final boolean[] finished = {false};
			final boolean[] noMoreData = {false};
			ReadRequestBuilder.ReadMode certainCount = ReadRequestBuilder.ReadMode.READ_CERTAIN_COUNT;
			// Certain-count mode runs one worker and other modes run five; errorSlots matches the
			// worker count because each worker writes its error at its own factory index.
			int workers = 5;
			int errorSlots;
			if (certainCount == request.getMode()) {
				errorSlots = 1;
			} else {
				errorSlots = 5;
			}
			final String[] errors = new String[errorSlots];
			// Each worker gets its own lastReply and lastPayload, so the continuation state
			// decodeRecord needs is never shared between threads.
			ParallelRunner.Task.TaskFactory<Void> factory = index -> new ParallelRunner.Task<Void>() {
				private final Reply[] lastReply = {null};
				private final byte[][] lastPayload = {null};

				@Override
				protected void process(Void unused) {
					// The runner repeats this task (setFlushOnStop), so each pass handles whatever
					// drainCommands returns, and only cancel() stops it.
					for (byte[] frame : E710Reader.this.drainCommands(10)) {
						// Decodes the frame using this worker's previous reply and payload, for
						// frames that continue earlier data.
						Reply frameReply = CommandModel.decodeRecord(frame, 0, frame.length, lastReply[0], lastPayload[0]);
						if (frameReply != null) {
							Packet packet = frameReply.tagData;
							if (packet.payload == null) {
								continue;
							}
							lastReply[0] = frameReply;
							if (CommandModel.isDataReply(packet) && CommandModel.hasData(frameReply.tagData)) {
								Packet dataPacket = frameReply.tagData;
								byte[] payload = dataPacket.payload;
								// A first payload byte of 0 is tag data, 1 is the end-of-data
								// marker, and any other code is skipped. Returning at the marker
								// only ends this pass; the next pass reaches the flag check after
								// the drain loop and calls cancel().
								if (payload.length > 0 && dataPacket.count > 0) {
									byte code = payload[0];
									if (code != 0) {
										if (code != 1) {
											continue;
										}
										noMoreData[0] = true;
										return;
									}
									// Kept as continuation input for decoding this worker's next
									// frame.
									lastPayload[0] = payload;
									ReadRequestBuilder.ReadMode mode = ReadRequestBuilder.ReadMode.READ_CERTAIN_COUNT;
									if (mode == request.getMode()) {
										// Once the target count is reached, later tag frames are
										// dropped without reaching the callback.
										if (counter[0] >= counter[1]) {
											continue;
										}
									}
									boolean accepted;
									try {
										accepted = callback.onCommand(frameReply.tagData);
									} catch (ReaderException2 e) {
										errors[index] = e.getMessage();
										finished[0] = true;
										return;
									}
									// Rejected frames never count, and outside certain-count mode
									// nothing is counted at all.
									if (!accepted || mode != request.getMode()) {
										continue;
									}
									int count = ++counter[0];
									int limit = counter[1];
									// A target of 0 or less never stops on count. With a target of
									// 3, the third accepted frame sets finished and ends the pass;
									// the next pass cancels the task.
									if (limit > 0 && count == limit) {
										finished[0] = true;
										return;
									}
									continue;
								}
							}
							// In certain-count mode, a non-tag reply whose status matches the read
							// command's carries a result code; a nonzero code is stored as this
							// worker's error and ends collection.
							if (CommandModel.isValidReply(frameReply.tagData) && readPacket.status == frameReply.tagData.status
									&& ReadRequestBuilder.ReadMode.READ_CERTAIN_COUNT == request.getMode()) {
								byte code = frameReply.tagData.payload[0];
								if (code != 0) {
									if (ReadErrorCodes.OTHER_ERROR == ReadErrorCodes.fromCode(code)) {
										errors[index] = "Failed to read tags";
									} else {
										errors[index] = ReadErrorCodes.describe(frameReply.tagData.payload[0]);
									}
									finished[0] = true;
									return;
								}
							}
						}
					}
					// A pass that neither hit the limit nor saw the end marker returns without
					// cancel(), so the runner runs it again.
					if (!noMoreData[0] && !finished[0]) {
						return;
					}
					cancel();
				}
			};
			// Flush-on-stop makes the runner repeat each task's process until it calls cancel() or
			// the runner is stopped.
			ParallelRunner<Void> runner = new ParallelRunner.ParallelBuilder<Void>()
					.setThreadCount(certainCount == request.getMode() ? 1 : workers)
					.setFactory(factory)
					.setFlushOnStop(true)
					.build();
			// If no runner can be built, the reader is reset so the read does not continue
			// unattended.
			if (runner == null) {
				resetReader();
				throw new ReaderException2("Failed to prepare to receive tags.");
			}
			runner.start();
			// Blocks for up to the timeout, and the check aborts the wait once a worker sets
			// finished; noMoreData alone does not shorten this wait.
			TimeoutTask.runBlocking(task -> {
				if (finished[0]) {
					task.abort();
				}
			}, timeout, false);
			// Stops the workers, giving them up to 1000 ms to end.
			runner.stop(defaultTimeout);
			// In duration mode the read is stopped and any tag frames that arrive during the stop
			// (first payload byte 0) still go to the callback; callback errors there are only
			// logged.
			if (ReadRequestBuilder.ReadMode.READ_DURATION == request.getMode()) {
				readWithCallback(true, data -> {
					Reply dataReply = CommandModel.decodeRecord(data, 0, data.length, null, null);
					if (dataReply != null && CommandModel.isDataReply(dataReply.tagData)
							&& CommandModel.hasData(dataReply.tagData)) {
						Packet packet = dataReply.tagData;
						if (packet.payload[0] == 0) {
							try {
								callback.onCommand(packet);
							} catch (ReaderException2 e) {
								Logger.debug("E710Communication", e.getMessage());
							}
						}
					}
				});
			} else if (certainCount == request.getMode()) {
				// Certain-count mode stops the read and also clears the filter through
				// resetRead(true).
				resetRead(true);
			}
			// Only certain-count mode reports failures: the first non-empty worker error is
			// thrown, and no accepted tag at all becomes "No tag found". Other modes return
			// normally even when nothing was read.
			if (certainCount == request.getMode()) {
				for (int i = 0; i < errorSlots; i++) {
					String error = errors[i];
					if (error != null && error.length() > 0) {
						throw new ReaderException2(error);
					}
				}
				if (counter[0] == 0) {
					throw new ReaderException2("No tag found");
				}
			}
		}
	}

	/**
	 * Reads count words from offset of the target bank on the tag picked out by filter. The filter
	 * is pushed first, the read carries the target's password as a hex mask and a zero limit, and
	 * the callback appends the bank's hex data to sb. The filter is always cleared in the finally
	 * block, even when the read throws.
	 */
	private String readBankBlocks(BankInfo filter, BankInfo target, int offset, int count) throws ReaderException2 {
		if (filter != null) {
			try {
				setFilter(filter, defaultTimeout);
			} catch (ReaderException2 e) {
				Logger.logException(e);
				// The failure is rethrown with only its message, so the read never starts under a
				// filter the reader did not accept.
				throw new ReaderException2(e.getMessage());
			}
		}
		ReadRequestBuilder readRequestBuilder = new ReadRequestBuilder();
		final BankInfo banks = new BankInfo(target);
		banks.setStartAddr(offset);
		banks.setBlockcnt(count);
		readRequestBuilder.addBankOp(banks);
		readRequestBuilder.addHexMask(banks.getPassword());
		readRequestBuilder.setLimit(0L);
		final StringBuilder sb = new StringBuilder();
		try {
			performRead(readRequestBuilder, false, (response)->{
				TagData tagData = CommandModel.toTagData(response, -1, null);
				if (tagData != null && matchFilter(tagData, banks, filter)) {
					// A tag access error on a matching tag aborts the whole read with its
					// description.
					if (tagData.errorCode != 0) {
						throw new ReaderException2(TagAccessErrorCodes.describe(tagData.errorCode));
					}
					// Bank 0 uses the reserved field, 1 epcData, 2 tidData and 3 user, matching
					// the field names of TagData.
					switch(banks.getBankID()) {
						case 0: {
							String bankValue = ByteUtils.bytes2HexStr_v3(tagData.reserved);
							if (bankValue != null) {
								sb.append(bankValue);
							}
							break;
						}
						case 1:
							sb.append(ByteUtils.bytes2HexStr_v3(tagData.epcData));
							break;
						case 2:
							if (tagData.tidData != null) {
								// Words are converted to bytes by doubling: 6 words give 12 bytes,
								// and the TID data is appended only when at least that many bytes
								// came back.
								int maxBytes = count<<1;
								if (maxBytes <= tagData.tidData.length) {
									sb.append(ByteUtils.bytes2HexStr_v3(tagData.tidData, 0, maxBytes, ""));
								}
							}
							break;
						case 3: {
							String bankValue = ByteUtils.bytes2HexStr_v3(tagData.user);
							if (bankValue != null) {
								sb.append(bankValue);
							}
							break;
						}
					}
					// The read value is checked against the filter over their overlapping range;
					// when compareBank reports a difference the text is discarded and the frame
					// rejected, so another sighting can supply it.
					BankInfo checkBank = new BankInfo(banks.getBankID());
					checkBank.setStartAddr(banks.getStartAddr());
					checkBank.setBankValue(sb.toString());
					if (compareBank(filter, checkBank)) {
						sb.setLength(0);
						return false;
					}
					return true;
				}
				return false;
			});
		} finally {
			if (filter != null) {
				try {
					setFilter((BankInfo)null, defaultTimeout);
				} catch (ReaderException2 e) {
					Logger.logException(e);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Writes a hex value at wordOffset of the target bank of the tag identified by filter, which
	 * must carry a non-empty value. A filter on the same bank is set and cleared here on every
	 * path; a filter on another bank is left to the caller. No reply returns false and a nonzero
	 * reply code throws its description.
	 */
	private boolean writeBankWords(BankInfo filter, BankInfo target, int wordOffset, String value) throws ReaderException2 {
		if (filter == null || filter.getBankValue() == null || filter.getBankValue().length() == 0) {
			throw new ReaderException2("Identify data not set");
		}
		if (filter.getBankID() == target.getBankID()) {
			setFilter(filter, defaultTimeout);
		}
		CommandModel.WriteParams params = new CommandModel.WriteParams();
		// The write packet carries a password command built from the target's hex password.
		params.ids.add(1);
		params.bank = target.getBankID();
		params.startAddr = wordOffset;
		params.data = ByteUtils.hexStr2Bytes(value);
		CommandModel.WriteParams.PasswordParam passwordParam = new CommandModel.WriteParams.PasswordParam();
		passwordParam.password = ByteUtils.hexStr2Bytes(target.getPassword());
		params.commands.add(new Command(passwordParam));
		try {
			BankInfo info = new BankInfo(target);
			info.setStartAddr(wordOffset);
			info.setBankValue(value);
			// Hook for subclasses to add filter data to the write; a failure there is logged and
			// turns into false, clearing a filter set here.
			applyWriteFilter(filter, info, params);
		} catch (ReaderException2 e) {
			Logger.logException(e);
			if (filter.getBankID() == target.getBankID()) {
				try {
					setFilter((BankInfo) null, defaultTimeout);
				} catch (ReaderException2 e2) {
					Logger.logException(e2);
				}
			}
			return false;
		}
		Packet packet = CommandModel.writeCommand(params);
		if (packet == null) {
			if (filter.getBankID() == target.getBankID()) {
				try {
					setFilter((BankInfo) null, defaultTimeout);
				} catch (ReaderException2 e2) {
					Logger.logException(e2);
				}
			}
			return false;
		}
		byte[] recvData = null;
		try {
			// Waits up to 2000 ms, and only a reply that passes writeCompareCallback is taken.
			recvData = transceive(packet.toBytes(), TimeoutLevel.Level_10.getValue2(), writeCompareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		// The filter is cleared before the reply is examined, so it is gone even when the write
		// fails or throws below.
		if (filter.getBankID() == target.getBankID()) {
			try {
				setFilter((BankInfo) null, defaultTimeout);
			} catch (ReaderException2 e2) {
				Logger.logException(e2);
			}
		}
		if (recvData != null) {
			Reply result = CommandModel.parseRecord(recvData);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				if (result.tagData.payload == null || result.tagData.payload.length <= 0) {
					return false;
				}
				if (result.tagData.payload[0] == 0) {
					return true;
				} else {
					throw new ReaderException2(ReaderErrorCodes.describe(result.tagData.payload[0]));
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when the two values differ and false when they agree. Word addresses are turned
	 * into hex character positions by multiplying by 4, and only the overlap is compared, ignoring
	 * case. For example a filter at word 2 with "ABCD1234" covers characters 8 to 16, a target at
	 * word 3 with "1234FFFF" covers 12 to 20; the overlap 12 to 16 compares "1234" with "1234", so
	 * the result is false. Two nulls, different banks or no overlap give false; exactly one null
	 * gives true.
	 */
	private boolean compareBank(BankInfo filter, BankInfo target) {
		if (filter == null && target == null) {
			return false;
		}
		if (filter == null || target == null) {
			return true;
		}
		if (filter.getBankID() != target.getBankID()) {
			return false;
		}
		int offsetFilter = filter.getStartAddr()<<2;
		int offsetBank = target.getStartAddr()<<2;
		int startOffset = Math.max(offsetFilter, offsetBank);

		String filterValue = filter.getBankValue();
		String targetValue = target.getBankValue();

		if (filterValue == null) {
			filterValue = "";
		}
		if (targetValue == null) {
			targetValue = "";
		}
		int endOffset = Math.min(offsetFilter+filterValue.length(), offsetBank+targetValue.length());
		if (startOffset > endOffset) {
			return false;
		}
		return !(filterValue.substring(startOffset-offsetFilter, endOffset-offsetFilter).equalsIgnoreCase(targetValue.substring(startOffset-offsetBank, endOffset-offsetBank)));
	}

	/**
	 * Writes a hex string to the target bank of the tag identified by filter and returns the
	 * length of the original string, or -1 when there is no value. A value that does not fill its
	 * last word is padded with the tag's current data, long values are written in chunks, each
	 * write is tried up to three times, and the filter is cleared before returning or throwing.
	 */
	public int writeBankData(BankInfo filter, BankInfo target)
		throws ReaderException2 {
		if (target.getBankValue() == null) {
			return -1;
		}
		// Four hex characters make one word. For "ABCDEF" (6 characters): 1 full word, 2 extra
		// characters, spare 2, so 2 words are written.
		int blocks = (target.getBankValue().length() >>> 2);
		int extra = target.getBankValue().length() & 0x03;
		int spare = 0;
		if (extra > 0) {
			spare = 4 - extra;
			blocks++;
		}

		// When the filter is on another bank it is set here, and again after the padding read.
		// For the same bank, writeBankWords sets and clears it on each call.
		if (filter.getBankID() != target.getBankID()) {
			setFilter(filter, defaultTimeout);
		}

		int startAddr = target.getStartAddr();
		String value = target.getBankValue();
		BankInfo extInfo = null;
		if (spare > 0) {
			//read the last word
			extInfo = new BankInfo(target);
			// The last, partly covered word is read so its remaining characters can keep their old
			// value; for the 6-character example that is word startAddr + 1.
			extInfo.setStartAddr(startAddr + (blocks-1));
			extInfo.setBlockcnt(1);
			int loops = 3;
			String word = null;
			// Three read attempts; loops only reaches 0 when none of them returned a non-empty
			// word.
			for (;loops>0;--loops) {
				try {
					word = readBankValue(filter, extInfo);
					if (word != null && word.length() >= 1) {
						break;
					}
				} catch (ReaderException2 e) {
					Logger.logException(e);
				}
			}
			if (loops <= 0) {
				setFilter((BankInfo) null, defaultTimeout);
				throw new ReaderException2("Failed to read the last word with old value.");
			}
			switch (extra) {
				case 1: case 2: case 3:
					// Keeps the tag's characters after the supplied ones: with extra 2 and an old
					// word "1122", "ABCDEF" becomes "ABCDEF22".
					value = value + word.substring(extra);
					break;
				default:
					setFilter((BankInfo) null, defaultTimeout);
					throw new ReaderException2("Internal Error.");
			}
			// readBankValue cleared the filter in its own finally block, so a filter on another
			// bank has to be pushed again before writing.
			if (filter.getBankID() != target.getBankID()) {
				setFilter(filter, defaultTimeout);
			}
		}

		// values longer than this are written in chunks
		int maxChars = 96;
		// With 96 characters per chunk (24 words), a 200-character value is written as 96, 96 and
		// 8 characters at word offsets start, start + 24 and start + 48.
		if (value.length() <= maxChars) {
			int loops = 3;
			String message = null;
			for (;loops>0;--loops) {
				try {
					if (writeBankWords(filter, target, startAddr, value)) {
						break;
					}
				} catch (ReaderException2 e) {
					message = e.getMessage();
					Logger.logException(e);
				}
			}
			if (loops <= 0) {
				setFilter((BankInfo) null, defaultTimeout);
				throw new ReaderException2(message != null ? message : "Failed to write tag data.");
			}
		} else {
			String message = null;
			int remain = value.length();
			while (remain > 0) {
				final int maxSize = Math.min(remain, maxChars);
				// Character position in value of the current chunk, derived from how many words
				// startAddr has moved past the original start.
				final int offset = (startAddr - target.getStartAddr()) * 4;
				final String subset = value.substring(offset, offset+maxSize);
				int loops = 3;
				for (; loops > 0; --loops) {
					try {
						if (writeBankWords(filter, target, startAddr, subset)) {
							break;
						}
					} catch (ReaderException2 e) {
						message = e.getMessage();
						Logger.logException(e);
					}
				}
				if (loops <= 0) {
					setFilter((BankInfo) null, defaultTimeout);
					throw new ReaderException2(message != null ? message : "Failed to write tag data.");
				}
				remain -= maxSize;

				// When the filter identifies the tag by the very bank being written, the written
				// chunk changes that identity, so it is merged into the filter to keep the next
				// chunk's filter matching the tag.
				if (filter.getBankID() == target.getBankID()) {
					//keep current value
					BankInfo keepValue = new BankInfo(target);
					keepValue.setStartAddr(startAddr);
					keepValue.setBankValue(subset);
					mergeBankValue(filter, keepValue);
				}
				// Padding keeps value a multiple of 4 characters, so every chunk advances by a
				// whole number of words.
				startAddr += (maxSize >>> 2);
			}
		}
		setFilter((BankInfo) null, defaultTimeout);
		return target.getBankValue().length();
	}

	/**
	 * Kills the tag identified by filter using its hex password. The filter is pushed first, and
	 * every exit path clears it again; a null password, a hook failure, a missing packet or a
	 * failed command return false. Success requires a reply whose first payload byte is 0.
	 */
	public boolean killTagCommand(BankInfo filter) {
		try {
			setFilter(filter, defaultTimeout);
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
		CommandModel.KillParams params = new CommandModel.KillParams();
		params.codes.add(1);
		String password = filter.getPassword();
		if (password == null) {
			try {
				setFilter((BankInfo) null, defaultTimeout);
			} catch (ReaderException2 e) {
				Logger.logException(e);
			}
			return false;
		}
		params.password = ByteUtils.hexStr2Bytes(password);
		try {
			// Hook for subclasses to add data to the kill parameters; empty here.
			applyAccessFilter(filter, params);
		} catch (ReaderException2 e) {
			Logger.logException(e);
			try {
				setFilter((BankInfo) null, defaultTimeout);
			} catch (ReaderException2 e2) {
				Logger.logException(e2);
			}
			return false;
		}
		params.add(new Command<>(filter));
		Packet packet = CommandModel.killCommand(params);
		if (packet == null) {
			try {
				setFilter((BankInfo) null, defaultTimeout);
			} catch (ReaderException2 e2) {
				Logger.logException(e2);
			}
			return false;
		}
		byte[] recvData = null;
		try {
			recvData = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		try {
			setFilter((BankInfo) null, defaultTimeout);
		} catch (ReaderException2 e2) {
			Logger.logException(e2);
		}
		if (recvData != null) {
			Reply result = CommandModel.parseRecord(recvData);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				if (result.tagData.payload == null || result.tagData.payload.length <= 0) {
					return false;
				}
				if (result.tagData.payload[0] == 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean killTag(String epc, String accessPassword) {
		// Bank 1 with the EPC as its value identifies the tag, and the access password travels
		// with the filter.
		BankInfo filter = new BankInfo(1);
		filter.setBankValue(epc);
		filter.setPassword(accessPassword);

		return killTagCommand(filter);
	}

	@Override
	public boolean lockTag(String epc, Gen2.LockBank lockBank, Gen2.LockType lockType,
						   String accessPassword)
		throws ReaderException2 {
		// Same EPC filter as killTag; lockBank may throw on a failed lock.
		BankInfo filter = new BankInfo(1);
		filter.setBankValue(epc);
		filter.setPassword(accessPassword);

		return lockBank(filter, lockBank, lockType);
	}

	@Override
	public boolean requestStart() {
		return super.requestStart();
	}

	/**
	 * Updates the reader with the file at path. A start packet with offset 0 and no data is sent
	 * first, then the file is sent in parts, each of which must be acknowledged with its own
	 * offset, then an end packet with offset -1, and finally an optional reboot. verify selects
	 * the alternate packet form for every step. On success cb.onStart is called and true is
	 * returned; onComplete is called with the error on the failure paths.
	 */
	private boolean upgradeFirmware(String path, ReadCallback cb, boolean verify, boolean reboot) {
		if (cb == null) {
			// A no-op callback is used when none is given, so the callback never needs null checks
			// below.
			cb = new ReadCallback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onProgress(long progress, long total) {
				}

				@Override
				public void onComplete(String error) {
				}
			};
		}
		// Any running read is stopped first so tag frames do not mix with the update replies.
		stopRead();
		String errorMsg = "";
		Packet packet;
		if (verify) {
			packet = CommandModel.firmwareBlockAlt(0, null);
		} else {
			packet = CommandModel.firmwareBlock(0, null);
		}
		// Two attempts at the start packet. No reply on the second attempt records an error; an
		// invalid or empty reply just moves on, and if both attempts end that way the message
		// stays empty and the transfer proceeds.
		for (int i = 0; i < 2; ++i) {
			byte[] recvData;
			try {
				recvData = transceive(packet.toBytes(), TimeoutLevel.Level_10.getValue2(), compareCallback);
				if (recvData == null) {
					if (1 == i) {
						errorMsg = "The reader not response for the upgrade";
					}
					continue;
				}
				Reply reply = CommandModel.parseRecord(recvData);
				if (reply == null || !CommandModel.isValidReply(reply.tagData)) {
					continue;
				}
				if (reply.tagData.payload == null || reply.tagData.payload.length <= 0) {
					continue;
				}
				if (reply.tagData.payload[0] != 0) {
					errorMsg = "Failed to upgrade reader";
					break;
				} else {
					errorMsg = "";
					break;
				}
			} catch (ReaderException2 e) {
				Logger.logException(e);
				errorMsg = e.getMessage();
				break;
			}
		}
		if (errorMsg.length() <= 0) {
			final boolean altProtocol = verify;
			final String[] errorMsgHolder = new String[] {""};
			final ReadCallback finalCb = cb;
			OnFileReadEachPart eachPartRead = new OnFileReadEachPart() {
				@Override
				public boolean onEachPartRead(int offset, byte[] block, long total, long nowSize) {
					byte[] recvData = null;
					Packet packet;
					if (altProtocol) {
						packet = CommandModel.firmwareBlockAlt(offset, block);
					} else {
						packet = CommandModel.firmwareBlock(offset, block);
					}
					try {
						// Accepts only the acknowledgement for this part: the first four payload
						// bytes, read with ByteUtils.byte2int, must equal offset, and byte 4 must
						// be 0; each acknowledgement reports progress.
						recvData = transceiveChecked(packet.toBytes(), TimeoutLevel.Level_10.getValue2(), (sentCmd, recvCmd)->{
							if (compareCallback.isResponse(sentCmd, recvCmd)) {
								if (debugEnabled) {
									Logger.debug("E710Communication", "Upgrade CB Compare: " + ByteUtils.bytes2HexStr_v3(sentCmd) + " " + ByteUtils.bytes2HexStr_v3(recvCmd));
								}
								Reply reply = CommandModel.parseRecord(recvCmd);
								if (reply != null && CommandModel.isValidReply(reply.tagData)) {
									if (reply.tagData.payload != null && reply.tagData.payload.length > 4
										&& ByteUtils.byte2int(reply.tagData.payload, 0, true) == offset
										&& reply.tagData.payload[4] == 0) {
										finalCb.onProgress(nowSize, total);
										return true;
									}
								}
							}
							return false;
						}, true, true);
						if (recvData == null) {
							errorMsgHolder[0] = "Reader not response for the upgrade";
						}
					} catch (ReaderException2 e) {
						Logger.logException(e);
						errorMsgHolder[0] = e.getMessage();
					}
					// Returning false for a part that got no acknowledgement is the signal passed
					// back to FileUtil.readForEachPart.
					return recvData != null;
				}
			};

			// The part size is the value from getStatus minus 32, or 248 when getStatus gives 0 or
			// less.
			int mtu = getStatus();
			if (mtu > 0) {
				mtu -= 32;
			} else {
				mtu = 248;
			}
			// The end packet is only sent when readForEachPart reports success; errorMsg takes the
			// last part error, which stays empty when no part failed.
			boolean ret = FileUtil.readForEachPart(path, mtu, eachPartRead);
			errorMsg = errorMsgHolder[0];
			if (ret) {
				byte[] recvData = null;
				if (verify) {
					packet = CommandModel.firmwareBlockAlt(-1, null);
				} else {
					packet = CommandModel.firmwareBlock(-1, null);
				}
				try {
					// The end packet gets the longest wait, 3000 ms.
					recvData = transceive(packet.toBytes(), TimeoutLevel.Level_11.getValue2(), compareCallback);
					if (recvData == null) {
						errorMsg = "Reader not response for the upgrade";
					}
				} catch (ReaderException2 e) {
					Logger.logException(e);
					errorMsg = e.getMessage();
				}
				if (recvData != null) {
					Reply reply = CommandModel.parseRecord(recvData);
					if (reply != null && CommandModel.isValidReply(reply.tagData)) {
						// The end is confirmed by an echoed offset of -1 and a zero status in byte
						// 4.
						if (reply.tagData.payload != null && reply.tagData.payload.length > 0
							&& -1 == ByteUtils.byte2int(reply.tagData.payload, 0, true)
							&& reply.tagData.payload[4] == 0) {
							if (reboot) {
								packet = CommandModel.rebootCommand();
								try {
									sendBlocking(packet.toBytes());
								} catch (ReaderException2 e) {
									Logger.logException(e);
									errorMsg = e.getMessage();
									cb.onComplete(errorMsg);
									return false;
								}
							}
							cb.onStart();
							return true;
						}
					}
					errorMsg = "Error upgrade response data";
				}
			}
		}
		cb.onComplete(errorMsg);
		return false;
	}

	/**
	 * Both entry points run the same update sequence; they differ only in the packet form selected
	 * by the verify argument.
	 */
	@Override
	public boolean eraseTag(String path, ReadCallback cb, boolean reboot) {
		return upgradeFirmware(path, cb, false, reboot);
	}

	@Override
	public boolean verifyTag(String path, ReadCallback cb, boolean reboot) {
		return upgradeFirmware(path, cb, true, reboot);
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	@Override
	public RegionV2[] getAllRegions() {
		return allRegions;
	}

	/**
	 * Null on any failure, including an empty payload.
	 */
	@Override
	public AntennaPower[] getAntennaPower() {
		Packet packet = CommandModel.antennaPowerQueryCommand();
		byte[] reply = null;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload == null || response.payload.length <= 0) {
					return null;
				}
				return CommandModel.parseAntennaPower(response);
			}
		}
		return null;
	}

	/**
	 * Computed from the band table alone, without talking to the reader.
	 */
	@Override
	public int[] getEntireFreqHopTable(Region region)  throws ReaderException2{
		return  FrequencyBand.fromRegion(region).getHopTable();
	}

	/**
	 * Needs two queries: the current band, then the raw hop table, which the band converts with
	 * toHopTable. FCC is only a placeholder that is replaced on success; failure of either query
	 * throws.
	 */
	@Override
	public int[] getFreqHopTable()  throws ReaderException2{
		Packet packet = CommandModel.bandQueryCommand();
		byte[] reply = null;
		boolean succeed = false;
		FrequencyBand band = FrequencyBand.FCC;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload != null && response.payload.length > 0) {
					band = CommandModel.parseBand(response);
					succeed = true;
				}
			}
		}
		if (!succeed) {
			throw new ReaderException2("Failed to get frequent hop table");
		}
		packet = CommandModel.hopTableQueryCommand();
		reply = null;
		int[] hopTable = null;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload != null && response.payload.length > 0) {
					hopTable = CommandModel.parseHopTable(response);
				}
			}
		}
		if (hopTable == null) {
			throw new ReaderException2("Failed to get frequent hop table");
		}
		return band.toHopTable(hopTable);
	}

	/**
	 * Null when the query fails or the reply is invalid.
	 */
	@Override
	public String getHardwareVersion() {
		Packet packet = CommandModel.hardwareVersionCommand();
		byte[] reply = null;
		try {
			reply = transceive(packet.toBytes(), TimeoutLevel.Level_9.getValue2(), compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				return CommandModel.parseHardwareVersion(result.tagData);
			}
		}
		return null;
	}

	/**
	 * Reads the whole parameter set and returns its profile entry; throws when no parameter set
	 * could be decoded.
	 */
	@Override
	public int getProfile()  throws ReaderException2{
		Packet packet = CommandModel.queryParamsCommand();
		byte[] reply = null;
		CommandModel.ParamSet paramSet = null;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload != null && response.payload.length > 0) {
					paramSet = CommandModel.parseParamSet(response);
				}
			}
		}
		if (paramSet == null) {
			throw new ReaderException2("Failed to get profile");
		}
		return paramSet.get(CommandModel.ParamSet.ProfileParam.class).getValue();
	}

	/**
	 * The band reported by the reader is mapped to a Region by FrequencyBand.toRegion; throws when
	 * the band query fails.
	 */
	@Override
	public Region getRegion()  throws ReaderException2{
		Packet packet = CommandModel.bandQueryCommand();
		byte[] reply = null;
		boolean succeed = false;
		FrequencyBand band = FrequencyBand.FCC;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload != null && response.payload.length > 0) {
					band = CommandModel.parseBand(response);
					succeed = true;
				}
			}
		}
		if (!succeed) {
			throw new ReaderException2("Failed to get frequency band");
		}
		return FrequencyBand.toRegion(band);
	}

	/**
	 * Null when the query fails, the payload is empty, or the session entry cannot be read.
	 */
	@Override
	public Gen2.Session getSession() {
		Packet packet = CommandModel.queryParamsCommand();
		byte[] reply = null;
		CommandModel.ParamSet paramSet = null;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload == null || response.payload.length <= 0) {
					return null;
				}
				paramSet = CommandModel.parseParamSet(response);
			}
		}
		if (paramSet != null) {
			try {
				return paramSet.get(CommandModel.ParamSet.SessionParam.class).getValue();
			} catch (ReaderException2 e) {
				Logger.logException(e);
				return null;
			}
		}
		return null;
	}

	@Override
	public String getSoftwareVersion() {
		// Skips waiting for the link to be idle but clears the receive buffer before asking.
		return getVersion(false, true);
	}

	/**
	 * The list as last loaded by loadSupportRegions, or all regions if no load has succeeded.
	 */
	@Override
	public RegionV2[] getSupportRegions() {
		return supportRegions;
	}

	/**
	 * Throws rather than returning a default when the temperature cannot be read.
	 */
	@Override
	public float getTemperature() throws ReaderException2{
		Packet packet = CommandModel.temperatureCommand();
		byte[] reply = null;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload != null && response.payload.length > 0) {
					return CommandModel.parseTemperature(response);
				}
			}
		}
		throw new ReaderException2("Failed to get RFID temperature");
	}

	@Override
	public ReaderModel getReaderModel() {
		return ReaderModel.E710;
	}

	/**
	 * Clears any filter, then starts a continuous read that also returns the bank named by the
	 * addition data.
	 */
	@Override
	public boolean read(TagAdditionData additionData, TagReadOption option) {
		try {
			setFilter((BankInfo) null, defaultTimeout);
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
		return readWithFilter(new BankInfo(TagAdditionData.getBankId(additionData)), option);
	}

	@Override
	public boolean read(TagReadOption option) {
		try {
			setFilter((BankInfo) null, defaultTimeout);
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
		return readWithOption(option);
	}

	/**
	 * The EPC becomes a bank 1 filter; the target describes the bank, start word, word count and
	 * password to read.
	 */
	@Override
	public String readTagData(String epc, int bank, int startAddr, int blockCount, String password) throws ReaderException2 {
		if (epc == null || epc.length() == 0) {
			throw new ReaderException2("Identify data not set");
		}
		BankInfo filter = new BankInfo(epc, 1);
		BankInfo target = new BankInfo(bank);
		target.setStartAddr(startAddr);
		target.setBlockcnt(blockCount);
		target.setPassword(password);
		return readBankValue(filter, target);
	}

	/**
	 * Unlike readTagData there is no EPC check here; writeBankWords rejects an empty filter value
	 * instead.
	 */
	@Override
	public int writeTagData(String epc, int bank, int startAddr, String data, String password) throws ReaderException2 {
		BankInfo filter = new BankInfo(epc, 1);
		BankInfo target = new BankInfo(bank);
		target.setStartAddr(startAddr);
		target.setBankValue(data);
		target.setPassword(password);
		return writeBankData(filter, target);
	}

	protected boolean readWithOption(TagReadOption option) {
		return readWithFilter((BankInfo) null, option);
	}

	/**
	 * Records the target for verify's filter check, then starts a read with limit -1; read
	 * failures are logged and turn into false.
	 */
	protected boolean readWithFilter(BankInfo target, TagReadOption option) {
		try {
			synchronized (bankLock) {
				targetBank = target;
			}
			readTagsInternal(new ReadRequestBuilder().setAdditionBank(target).setLimit(-1L).setReadOption(option));
			return true;
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
	}

	/**
	 * Pushes the given filter instead of clearing it, then starts the same continuous read as
	 * read(additionData, option).
	 */
	@Override
	public boolean readBankWithData(BankInfo filter, TagAdditionData additionData, TagReadOption option) {
		try {
			setFilter(filter, defaultTimeout);
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
		return readWithFilter(new BankInfo(TagAdditionData.getBankId(additionData)), option);
	}

	/**
	 * Pushes the given filter, then reads with the given target bank.
	 */
	@Override
	public boolean readBanks(BankInfo filter, BankInfo target, TagReadOption option) {
		try {
			setFilter(filter, defaultTimeout);
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
		return readWithFilter(target, option);
	}

	/**
	 * Uses writeCompareCallback, so the reply must also carry a valid code in byte 3.
	 */
	@Override
	public boolean setAntennaPower(AntennaPower[] powers) {
		Packet packet = CommandModel.antennaPowerCommand(powers);
		byte[] reply = null;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, writeCompareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				if (result.tagData.payload != null && result.tagData.payload.length > 0) {
					return result.tagData.payload[0] == 0;
				}
			}
		}
		return false;
	}

	/**
	 * The current band is queried first because it converts the channel list into frequencies; the
	 * hop mode is set to NOT_AUTO. False when the band query fails or toFrequencies returns null.
	 */
	@Override
	public boolean setFreqHopTable(List<Integer> hopTable) {
		Packet packet = CommandModel.bandQueryCommand();
		byte[] reply = null;
		boolean succeed = false;
		FrequencyBand band = FrequencyBand.FCC;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload == null || response.payload.length <= 0) {
					return false;
				}
				try {
					band = CommandModel.parseBand(response);
					succeed = true;
				} catch (ReaderException2 e) {
					Logger.logException(e);
				}
			}
		}
		if (!succeed) {
			return false;
		}
		CommandModel.FrequencyParams params = new CommandModel.FrequencyParams();
		params.mode = CommandModel.HopMode.NOT_AUTO;
		Integer[] frequencies = band.toFrequencies(hopTable);
		if (frequencies == null) {
			return false;
		}
		params.setFrequencies(frequencies);
		packet = CommandModel.setFrequencyCommand(params);
		reply = null;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				if (result.tagData.payload != null && result.tagData.payload.length > 0) {
					return result.tagData.payload[0] == 0;
				}
			}
		}
		return false;
	}

	/**
	 * Profile, Q, session and target setters each send one parameter through setParam; an invalid
	 * value that makes the parameter factory throw yields false.
	 */
	@Override
	public boolean setProfile(int profile) {
		try {
			return setParam(CommandModel.ParamSet.ProfileParam.of(profile));
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
	}

	/**
	 * Q values rejected by CommandModel.isValidQ are refused without contacting the reader.
	 */
	@Override
	public boolean setQ(int q) {
		if (!CommandModel.isValidQ(q)) {
			return false;
		}
		return setParam(new CommandModel.ParamSet.QParam().withQ(q));
	}

	@Override
	public boolean setRegion(Region region) {
		Packet packet = null;
		try {
			packet = CommandModel.regionCommand(FrequencyBand.fromRegion(region));
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
		byte[] reply = null;
		try {
			reply = transceive(packet.toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				if (result.tagData.payload != null && result.tagData.payload.length > 0) {
					return result.tagData.payload[0] == 0;
				}
			}
		}
		return false;
	}

	/**
	 * The session is sent as its enum ordinal.
	 */
	@Override
	public boolean setSession(Gen2.Session session) {
		return setSessionCode(session.ordinal());
	}

	public boolean setSessionCode(int sessionCode) {
		try {
			return setParam(CommandModel.ParamSet.SessionParam.of(sessionCode));
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
	}

	@Override
	public boolean setTarget(int target) {
		try {
			return setParam(CommandModel.ParamSet.TargetParam.of(target));
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
	}

	/**
	 * Sends session, profile, target and Q as one parameter command, adding the Q range only when
	 * max Q, min Q and query cycle are all 0 or more. A Q rejected by isValidQ is refused before
	 * anything is sent.
	 */
	@Override
	public boolean setWorkMode(WorkMode mode) {
		if (!CommandModel.isValidQ(mode.Q)) {
			return false;
		}
		CommandModel.ParamSet paramSet = new CommandModel.ParamSet();
		try {
			paramSet.add(new Command(CommandModel.ParamSet.SessionParam.of(mode.session.ordinal())));
			paramSet.add(new Command(CommandModel.ParamSet.ProfileParam.of(mode.profileId)));
			paramSet.add(new Command(CommandModel.ParamSet.TargetParam.of(mode.target)));
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return false;
		}
		paramSet.add(new Command(new CommandModel.ParamSet.QParam().withQ(mode.Q)));
		if (mode.maxQ >= 0 && mode.minQ >= 0 && mode.queryCycle >= 0) {
			paramSet.add(new Command(new CommandModel.ParamSet.QRangeParam().withMaxQ(mode.maxQ).withMinQ(mode.minQ).withQueryCycle(mode.queryCycle)));
		}

		byte[] reply = null;
		try {
			reply = transceive(CommandModel.paramCommand(paramSet).toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload != null && response.payload.length > 0) {
					return response.payload[0] == 0;
				}
			}
		}
		return false;
	}

	/**
	 * Stops without forwarding the frames that arrive during the stop.
	 */
	@Override
	public boolean stopRead() {
		return stopReadCallback((DataCallback)null);
	}

	/**
	 * Stops a read by sending the reset command up to three times. The matcher ends on the reset
	 * reply, records the end marker (byte 3 equal to 0x12 and byte 4 equal to 1) in confirm, and
	 * hands any other frame to callback. confirm starts true when reset is false, so no marker is
	 * awaited in that case.
	 */
	private boolean readUntilDone(boolean reset, DataCallback callback) {
		Packet packet = CommandModel.resetCommand();
		final boolean[] stopSuccess = new boolean[] {false};
		final boolean[] confirm = new boolean[] {!reset};
		byte[] recvData = null;
		for (int i = 3; i > 0; --i) {
			try {
				recvData = transceiveChecked(packet.toBytes(), defaultTimeout, new CommandMatcher() {
					@Override
					public boolean isResponse(byte[] sentCmd, byte[] recvCmd) {
						if (compareCallback.isResponse(sentCmd, recvCmd)) {
							stopSuccess[0] = true;
						} else if (recvCmd.length >= 5 && 0x12 == recvCmd[3] && 1 == recvCmd[4]) {
							confirm[0] = true;
						} else {
							if (callback != null) {
								callback.onData(recvCmd);
							}
						}
						return stopSuccess[0];
					}
				}, true, true);
				if (recvData != null) {
					break;
				}
			} catch (ReaderException2 e) {
				Logger.logException(e);
			}
		}
		if (recvData != null) {
			Reply result = CommandModel.parseRecord(recvData);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload != null && response.payload.length > 0) {
					// A successful stop clears the shared read state even if the wait for the end
					// marker below then fails and false is returned.
					if (response.payload[0] == 0) {
						readOption = null;
						additionData = null;
						pendingRead = false;
						if (confirm[0]) {
							return true;
						}
						if (!confirm[0]) {
							try {
								// Waits up to 1000 ms more for the end marker alone when the reset
								// reply came before it.
								if (transceiveFlush(null, defaultTimeout, (sentCmd, recvCmd) -> {
									if (recvCmd.length >= 5 && 0x12 == recvCmd[3] && 1 == recvCmd[4]) {
										confirm[0] = true;
										return true;
									}
									return false;
								}, false) != null) {
									return true;
								}
							} catch (ReaderException2 e) {
								Logger.logException(e);
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * pendingRead decides whether readUntilDone waits for the end marker; the flag is cleared only
	 * after a successful stop.
	 */
	private boolean stopReadCallback(DataCallback callback) {
		if (readUntilDone(pendingRead, callback)) {
			pendingRead = false;
			return true;
		}
		return false;
	}

	/**
	 * deep also clears the filter after stopping.
	 */
	public boolean resetRead(boolean deep) {
		return readWithCallback(deep, (DataCallback)null);
	}

	/**
	 * The filter is cleared even when the stop fails, and the result reports only the stop.
	 */
	private boolean readWithCallback(boolean reset, DataCallback callback) {
		boolean success = stopReadCallback(callback);
		if (reset) {
			try {
				setFilter((BankInfo) null, defaultTimeout);
			} catch (ReaderException2 e) {
				Logger.logException(e);
			}
		}
		return success;
	}

	/**
	 * Pushes a filter to the reader, or with null an EPC-bank filter with an empty value at word
	 * 0. filterBank is updated before sending, so it holds the new value even when the command
	 * fails. A timeout of 0 or less uses 1000 ms, and any failure throws.
	 */
	protected void setFilter(BankInfo filter, int timeout) throws ReaderException2 {
		Packet packet;
		CommandModel.InventoryResult inventoryResult = new CommandModel.InventoryResult();
		synchronized (bankLock) {
			filterBank = filter;
		}
		if (filter != null) {
			CommandModel.InventoryResult.BankValue bankFilter = new CommandModel.InventoryResult.BankValue();
			bankFilter.startAddr = (short)(filter.getStartAddr());
			bankFilter.bankId = filter.getBankID();
			bankFilter.value = filter.getBankValue();
			inventoryResult.add(bankFilter);
		} else {
			CommandModel.InventoryResult.BankValue bankFilter = new CommandModel.InventoryResult.BankValue();
			bankFilter.startAddr = 0;
			bankFilter.bankId = 1;
			bankFilter.value = "";
			inventoryResult.add(bankFilter);
		}
		packet = CommandModel.filterCommand(inventoryResult);
		byte[] reply = null;
		try {
			reply = transceive(packet.toBytes(), timeout <= 0 ? defaultTimeout: timeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload != null && response.payload.length > 0) {
					if (response.payload[0] == 0) {
						return;
					}
				}
			}
		}
		throw new ReaderException2("Failed to set filter");
	}

	/**
	 * Subclass hooks called before the read, kill, write and lock commands are built; all are
	 * empty here.
	 */
	protected void prepareRead(ReadRequestBuilder builder) throws ReaderException2 {
	}

	protected void applyAccessFilter(BankInfo filter, CommandModel.KillParams params) throws ReaderException2 {
	}

	protected void applyWriteFilter(BankInfo filter, BankInfo target, CommandModel.WriteParams params) throws ReaderException2 {
	}

	protected void applyLockFilter(BankInfo filter, Gen2.LockBank lockBank, Gen2.LockType lockType, CommandModel.LockParams params) throws ReaderException2 {
	}

	/**
	 * Decodes a received frame and delivers inventory results to the listeners.
	 */
	@Override
	public boolean verify(byte[] data, int start, int len) {
		if (data == null) {
			return false;
		}
		// Undecodable frames return false; each decoded frame becomes the continuation state for
		// the next one.
		Reply result = CommandModel.decodeRecord(data, start, len, lastResponse, pendingData);
		if (result == null) {
			return false;
		}
		lastResponse = result;
		List<TagReadListener> listeners = getReceiveListeners();
		// Status 0 frames are delivered only during an infinite read; status 1 frames, and status
		// 0 frames outside a read, clear the continuation state and the shared tag array.
		if (result.tagData.status == 0) {
			if (pendingRead) {
				if (CommandModel.isDataReply(result.tagData) && CommandModel.hasData(result.tagData)) {
					Packet response = result.tagData;
					// Only tag data with a first payload byte of 0 is delivered; such a frame
					// returns false and keeps its payload for decoding the next frame.
					if (response.payload.length > 0 && response.count > 0 && response.payload[0] == 0) {
						TagAdditionData tagData = additionData;
						TagData tagRecord = CommandModel.toTagData(response, tagData == null ? -1 : TagAdditionData.getBankId(tagData), readOption);
						if (tagRecord != null) {
							if (tagRecord.errorCode != 0) {
								Logger.warn("E710Communication", "Error while reading tag " + ByteUtils.bytes2HexStr_v3(tagRecord.epc) + " reason: " + TagAccessErrorCodes.describe(tagRecord.errorCode));
							}
							BankInfo filter;
							BankInfo target;
							synchronized (bankLock) {
								filter = filterBank;
								target = targetBank;
							}
							// The filter and target are taken together under bankLock; with no
							// filter set every tag passes.
							if (filter != null && !(matchFilter(tagRecord, target, filter))) {
								return false;
							}
							if (readBuffer == null) {
								readBuffer = new TagReadData[]{tagRecord.toTagReadData()};
							} else {
								readBuffer[0] = tagRecord.toTagReadData();
							}
							for (TagReadListener listener : listeners) {
								listener.onTagRead(readBuffer);
							}
						}
						pendingData = result.tagData.payload;
						return false;
					}
				}
			} else {
				pendingData = null;
				readBuffer = null;
			}
		} else if (1 == result.tagData.status) {
			pendingData = null;
			readBuffer = null;
		}
		return true;
	}

	/**
	 * Wraps one parameter in a parameter set and sends it; true only for a reply whose first
	 * payload byte is 0.
	 */
	private <T> boolean setParam(T params) {
		CommandModel.ParamSet paramSet = new CommandModel.ParamSet();
		paramSet.add(new Command(params));

		byte[] reply = null;
		try {
			reply = transceive(CommandModel.paramCommand(paramSet).toBytes(), defaultTimeout, compareCallback);
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				Packet response = result.tagData;
				if (response.payload != null && response.payload.length > 0) {
					return response.payload[0] == 0;
				}
			}
		}
		return false;
	}

	/**
	 * Checks a decoded tag against each filter bank, returning false at the first mismatch; a null
	 * or empty list passes. The start word comes from tagID when it names the same bank; otherwise
	 * banks 0 and 1 start at word 2 and the others at word 0. Word 2 becomes byte 4 through the
	 * shift by 1.
	 */
	private boolean matchFilter(TagData filter, BankInfo tagID, BankInfo... banks) {
		if (banks != null && banks.length > 0) {
			for (BankInfo bank : banks) {
				int startAddr = 0;
				if (tagID != null && tagID.getBankID() == bank.getBankID()) {
					startAddr = tagID.getStartAddr();
				} else if (bank.getBankID() == 0 || 1 == bank.getBankID()) {
					startAddr = 2;
				}
				switch (bank.getBankID()) {
					case 1:
						if (filter.epcData != null) {
							// For EPC filters, epcData from the start word is first checked
							// against epc from byte 4, and a disagreement is logged as ambiguous;
							// epc is then compared with the filter value.
							if (ByteUtils.bytesCompare_2(filter.epcData, startAddr<<1, filter.epc, 4) != 0) {
								Logger.warn("E710Communication", "EPC ambiguous");
								return false;
							}
						}
						if (!ByteUtils.bytesEqualsTo(filter.epc, 4, ByteUtils.hexStr2Bytes(bank.getBankValue()), bank.getStartAddr()<<1, true, false)) {
							Logger.warn("E710Communication", "Tag data not match filter");
							return false;
						}
						break;
					case 2:
						if (filter.tidData != null) {
							if (ByteUtils.bytesCompare_2(filter.tidData, startAddr<<1, ByteUtils.hexStr2Bytes(bank.getBankValue()), bank.getStartAddr()<<1) != 0) {
								Logger.warn("E710Communication", "Tag data not match filter");
								return false;
							}
						}
						break;
					case 0:
						if (filter.reserved != null) {
							if (ByteUtils.bytesCompare_2(filter.reserved, startAddr<<1, ByteUtils.hexStr2Bytes(bank.getBankValue()), bank.getStartAddr()<<1) != 0) {
								Logger.warn("E710Communication", "Tag data not match filter");
								return false;
							}
						}
						break;
					case 3:
						if (filter.user != null) {
							if (ByteUtils.bytesCompare_2(filter.user, startAddr<<1, ByteUtils.hexStr2Bytes(bank.getBankValue()), bank.getStartAddr()<<1) != 0) {
								Logger.warn("E710Communication", "Tag data not match filter");
								return false;
							}
						}
						break;
				}
			}
		}
		return true;
	}

	/**
	 * Overlays bankNew's hex value onto bankOld's at bankNew's word offset, in place, keeping
	 * bankOld's length: characters of the new value past the old end are dropped. For example old
	 * at word 2 "AAAAAAAA" and new at word 3 "BBBB" give "AAAABBBB". False only when the result is
	 * empty.
	 */
	private boolean mergeBankValue(BankInfo bankOld, BankInfo bankNew) {
		char[] hexOld = bankOld.getBankValue().toCharArray();
		char[] hexNew = bankNew.getBankValue().toCharArray();
		StringBuilder newBankValue = new StringBuilder();

		int startOld = bankOld.getStartAddr() << 2;
		int startNew = bankNew.getStartAddr() << 2;

		int indexOld = 0;
		int indexNew = 0;
		if (startOld <= startNew) {
			for (indexOld = 0; indexOld < startNew - startOld; indexOld++) {
				newBankValue.append(hexOld[indexOld]);
			}
			for (indexNew = 0; indexNew < hexNew.length; indexNew++) {
				if (indexOld >= hexOld.length) {
					break;
				}
				newBankValue.append(hexNew[indexNew]);
				indexOld++;
			}
		} else {
			// When the new value starts before the old one, its first startOld - startNew
			// characters lie outside the old range and are skipped.
			indexNew = startOld - startNew;
			for (indexOld = 0; indexOld < hexOld.length; indexOld++) {
				if (indexNew >= hexNew.length) {
					break;
				}
				newBankValue.append(hexNew[indexNew]);
				indexNew++;
			}
		}
		for (; indexOld < hexOld.length; indexOld++) {
			newBankValue.append(hexOld[indexOld]);
		}
		if (newBankValue.length() > 0) {
			bankOld.setBankValue(newBankValue.toString());
			return true;
		}
		return false;
	}

	/**
	 * Clears the filter using the caller's timeout, then runs a blocking read limited to timeout
	 * that also returns the named bank; null on failure.
	 */
	@Override
	public TagReadData[] syncRead(TagAdditionData additionData, int timeout) {
		try {
			setFilter((BankInfo) null, timeout);
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return null;
		}
		return readBank(new BankInfo(TagAdditionData.getBankId(additionData)), timeout);
	}

	@Override
	public TagReadData[] syncRead(int timeout) {
		try {
			setFilter((BankInfo) null, timeout);
		} catch (ReaderException2 e) {
			Logger.logException(e);
			return null;
		}
		return readBank((BankInfo) null, timeout);
	}

	/**
	 * The timeout doubles as the read limit; errors are logged and become null.
	 */
	private TagReadData[] readBank(BankInfo target, int timeout) {
		try {
			return readTagsInternal(new ReadRequestBuilder().setAdditionBank(target).setLimit(timeout));
		} catch (ReaderException2 e) {
			Logger.logException(e);
		}
		return null;
	}

	/**
	 * Locks a bank of the tag identified by filter. The password command is added only when a
	 * password is set. On every path after the filter is pushed it is cleared again, including
	 * when transceive throws, through the finally block. A nonzero reply code throws its
	 * description, and no reply returns false.
	 */
	public boolean lockBank(BankInfo filter, Gen2.LockBank lockBank, Gen2.LockType lockType)
		throws ReaderException2 {
		final int timeout = defaultTimeout;
		setFilter(filter, timeout);
		CommandModel.LockParams params = new CommandModel.LockParams();
		params.codes.add(1);
		params.type = CommandModel.LockParams.typeCode(lockType);
		params.bank = CommandModel.LockParams.bankCode(lockBank);
		String password = filter.getPassword();
		if (password != null && password.length() > 0) {
			CommandModel.LockParams.PasswordParam passwordParam = new CommandModel.LockParams.PasswordParam();
			passwordParam.password = ByteUtils.hexStr2Bytes(password);
			params.commands.add(new Command(passwordParam));
		}
		try {
			applyLockFilter(filter, lockBank, lockType, params);
		} catch (ReaderException2 e) {
			try {
				setFilter((BankInfo) null, defaultTimeout);
			} catch (ReaderException2 e2) {
				Logger.logException(e2);
			}
			throw e;
		}
		Packet packet = CommandModel.lockCommand(params);
		if (packet == null) {
			try {
				setFilter((BankInfo) null, timeout);
			} catch (ReaderException2 e2) {
				Logger.logException(e2);
			}
			throw new ReaderException2("Failed to gen lock command");
		}
		byte[] reply;
		try {
			reply = transceive(packet.toBytes(), timeout, compareCallback);
		} finally {
			try {
				setFilter((BankInfo) null, timeout);
			} catch (ReaderException2 e2) {
				Logger.logException(e2);
			}
		}
		if (reply != null) {
			Reply result = CommandModel.parseRecord(reply);
			if (result != null && CommandModel.isValidReply(result.tagData)) {
				if (result.tagData.payload == null || result.tagData.payload.length <= 0) {
					return false;
				}
				if (result.tagData.payload[0] == 0) {
					return true;
				} else {
					throw new ReaderException2(ReaderErrorCodes.describe(result.tagData.payload[0]));
				}
			}
		}
		return false;
	}

	/**
	 * Requires a filter value, then tries readBankBlocks up to three times; an empty result counts
	 * as a failed attempt, and after three failures the last error message, or a generic one, is
	 * thrown.
	 */
	public String readBankValue(BankInfo filter, BankInfo tagID)
		throws ReaderException2 {
		if (filter == null || filter.getBankValue() == null || filter.getBankValue().length() == 0) {
			throw new ReaderException2("Identify data not set");
		}

		int numWords = tagID.getBlockcnt();
		int offset = tagID.getStartAddr();

		String message = null;
		int loops = 3;
		for (; loops > 0; --loops) {
			try {
				String readValue = readBankBlocks(filter, tagID, offset, numWords);
				if (readValue != null && readValue.length() != 0) {
					return readValue;
				}
			} catch (ReaderException2 e) {
				message = e.getMessage();
				Logger.logException(e);
			}
		}
		throw new ReaderException2(message != null ? message : "Failed to read tag data");
	}
}
