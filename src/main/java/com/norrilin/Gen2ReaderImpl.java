/*
 * Adapts a Gen2 RFID reader held in the `reader` field (type g0) to the RfidReaderBase API by
 * translating this package's enums, filters and tag operations into the zenmelio types that
 * `reader` accepts, and back again. The constructor fills paired forward and reverse enum maps and
 * then registers the reader paths, most with anonymous converters whose decode calls
 * `reader.a(path)` and whose encode calls `reader.a(path, value)`. `initialize` must run before
 * anything else touches `reader`: it builds `reader` from the port name and antenna layout,
 * attaches a listener that turns read and inventory results into TagReadRecord batches for
 * `eventDispatcher`, and loads antenna tables in passive mode. Tag operations, memory access and
 * mode changes convert their arguments through the toNative helpers. Each caught zenmelio
 * ReaderException goes through `translateException`, which uses `mapErrorCode` for numeric codes.
 */
package com.norrilin;

import com.drarilor.inf.ReaderChannel;
import com.drarilor.inf.ReaderFault;
import com.drarilor.inf.WorkMode2;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.norrilin.Gen2.BlockPermaLock;
import com.norrilin.Gen2.BlockWrite;
import com.norrilin.Gen2.DivideRatioE;
import com.norrilin.Gen2.Gen2LockAction;
import com.norrilin.Gen2.Gen2Password;
import com.norrilin.Gen2.Gen2TagFilter;
import com.norrilin.Gen2.Kill;
import com.norrilin.Gen2.Lock;
import com.norrilin.Gen2.MemBankE;
import com.norrilin.Gen2.ReadData;
import com.norrilin.Gen2.SessionE;
import com.norrilin.Gen2.TagEncodingE;
import com.norrilin.Gen2.TargetE;
import com.norrilin.Gen2.TariE;
import com.norrilin.Gen2.WriteData;
import com.norrilin.Gen2.WriteModeE;
import com.norrilin.Gen2.WriteTag;
import com.norrilin.ReaderException.ERROR;
import com.zenmelio.ReaderCodeException;
import com.zenmelio.RfidReaderProtocol;
import com.zenmelio.a_2;
import com.zenmelio.b_2;
import com.zenmelio.c0;
import com.zenmelio.c_2;
import com.zenmelio.d_2;
import com.zenmelio.e0;
import com.zenmelio.e_2;
import com.zenmelio.f_2;
import com.zenmelio.g0;
import com.zenmelio.h_2;
import com.zenmelio.i_2;
import com.zenmelio.j_2;
import com.zenmelio.k0;
import com.zenmelio.k_2;
import com.zenmelio.l_2;
import com.zenmelio.m_2;
import com.zenmelio.n0;
import com.zenmelio.n_2;
import com.zenmelio.o0;
import com.zenmelio.o_2;
import com.zenmelio.p0;
import com.zenmelio.p_2;
import com.zenmelio.q0;
import com.zenmelio.q_2;
import com.zenmelio.r0;
import com.zenmelio.r_2;
import com.zenmelio.s_2;
import com.zenmelio.t_2;
import com.zenmelio.u_2;
import com.zenmelio.v_2;
import com.zenmelio.z;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The protected overrides below are hooks called by RfidReaderBase. Only `close` checks `reader`
 * for null, so every other hook and every converter needs `initialize` to have assigned `reader`
 * first.
 */
public class Gen2ReaderImpl extends RfidReaderBase {

	/**
	 * Stays null until `initialize` assigns it from `g0.a(portInfo, antLayout)`; `close` and the
	 * antenna-table failure paths in `initialize` release it with `f()`.
	 */
	g0 reader = null;
	/**
	 * Set in `setWorkMode` right after `reader.a(mode)` returns, from System.currentTimeMillis.
	 * The inventory listener adds it to each record's `getTimestamp()`, so before the first
	 * `setWorkMode` it is 0 and the timestamps are left unshifted.
	 */
	long lastInventoryMillis;
	/**
	 * Receives every tag batch and every error message that the listener attached in `initialize`
	 * builds; `getOperations` returns this same instance.
	 */
	EventDispatcher eventDispatcher = new EventDispatcher();
	/**
	 * The forward maps, filled once in the constructor, turn this package's enums into the
	 * zenmelio values handed to `reader`. A key with no entry, or a null key, gives null from
	 * `get`, and that null is then sent on as the native value.
	 */
	Map<DivideRatioE, d_2> divideRatioMap;
	Map<MemBankE, a_2> memBankMap;
	Map<SessionE, n_2> sessionMap;
	Map<TagEncodingE, q_2> tagEncodingMap;
	Map<TargetE, r_2> targetMap;
	Map<WriteModeE, u_2> writeModeMap;
	Map<RegionCode, g0.e_2> regionMap;
	Map<Protocol, q0> protocolMap;
	Map<TariE, s_2> tariMap;
	/**
	 * The reverse maps undo the forward ones for decode. Each holds the same pairs as its forward
	 * map with key and value swapped, so a native value that is missing from a reverse map decodes
	 * as null.
	 */
	Map<d_2, DivideRatioE> divideRatioReverseMap;
	Map<a_2, MemBankE> memBankReverseMap;
	Map<n_2, SessionE> sessionReverseMap;
	Map<q_2, TagEncodingE> tagEncodingReverseMap;
	Map<r_2, TargetE> targetReverseMap;
	Map<u_2, WriteModeE> writeModeReverseMap;
	Map<g0.e_2, RegionCode> regionReverseMap;
	Map<q0, Protocol> protocolReverseMap;
	Map<s_2, TariE> tariReverseMap;

	/**
	 * The maps are filled before `registerParameters` so that they exist by the time any
	 * registered converter looks them up. `reader` is still null at this point, so no converter
	 * can run successfully until `initialize` has been called.
	 */
	public Gen2ReaderImpl() {
		/* first we create exclusive map */
		divideRatioMap = new HashMap<DivideRatioE, d_2>();
		divideRatioMap.put(DivideRatioE.DR64_3, d_2.DR64_3);
		divideRatioMap.put(DivideRatioE.DR8, d_2.DR8);

		memBankMap = new HashMap<MemBankE, a_2>();
		memBankMap.put(MemBankE.EPC, a_2.EPC);
		memBankMap.put(MemBankE.RESERVED, a_2.RESERVED);
		memBankMap.put(MemBankE.TID, a_2.TID);
		memBankMap.put(MemBankE.USER, a_2.USER);

		sessionMap = new HashMap<SessionE, n_2>();
		sessionMap.put(SessionE.Session0, n_2.S0);
		sessionMap.put(SessionE.Session1, n_2.S1);
		sessionMap.put(SessionE.Session2, n_2.S2);
		sessionMap.put(SessionE.Session3, n_2.S3);

		tagEncodingMap = new HashMap<TagEncodingE, q_2>();
		tagEncodingMap.put(TagEncodingE.FM0, q_2.FM0);
		tagEncodingMap.put(TagEncodingE.M2, q_2.M2);
		tagEncodingMap.put(TagEncodingE.M4, q_2.M4);
		tagEncodingMap.put(TagEncodingE.M8, q_2.M8);

		targetMap = new HashMap<TargetE, r_2>();
		targetMap.put(TargetE.A, r_2.A);
		targetMap.put(TargetE.AB, r_2.AB);
		targetMap.put(TargetE.B, r_2.B);
		targetMap.put(TargetE.BA, r_2.BA);

		writeModeMap = new HashMap<WriteModeE, u_2>();
		writeModeMap.put(WriteModeE.BLOCK_ONLY, u_2.BLOCK_ONLY);
		writeModeMap.put(WriteModeE.WORD_ONLY, u_2.WORD_ONLY);

		// Names differ between the two sides here. For example, RegionCode.China maps to
		// g0.e_2.PRC, Europe1 maps to EU and China2 maps to PRC2, so code that matches on native
		// region names must use these pairs and not rely on the names being equal.
		regionMap = new HashMap<RegionCode, g0.e_2>();
		regionMap.put(RegionCode.China, g0.e_2.PRC);
		regionMap.put(RegionCode.Europe1, g0.e_2.EU);
		regionMap.put(RegionCode.Europe2, g0.e_2.EU2);
		regionMap.put(RegionCode.Europe3, g0.e_2.EU3);
		regionMap.put(RegionCode.Korea, g0.e_2.KR);
		regionMap.put(RegionCode.NA, g0.e_2.NA);
		regionMap.put(RegionCode.IN, g0.e_2.IN);
		regionMap.put(RegionCode.China2, g0.e_2.PRC2);
		regionMap.put(RegionCode.OPEN, g0.e_2.OPEN);

		// Both the `readPlan` and `tagopProtocol` converters go through this map, so a Protocol
		// without an entry reaches `reader.a` as null.
		protocolMap = new HashMap<Protocol, q0>();
		protocolMap.put(Protocol.Gen2, q0.GEN2);
		protocolMap.put(Protocol.ISO18000_6B, q0.ISO180006B);

		tariMap = new HashMap<TariE, s_2>();
		tariMap.put(TariE.TARI_12_5US, s_2.TARI_12_5US);
		tariMap.put(TariE.TARI_25US, s_2.TARI_25US);
		tariMap.put(TariE.TARI_6_25US, s_2.TARI_6_25US);

		/* now reverse maps */
		divideRatioReverseMap = new HashMap<d_2, Gen2.DivideRatioE>();
		memBankReverseMap = new HashMap<a_2, Gen2.MemBankE>();
		sessionReverseMap = new HashMap<n_2, Gen2.SessionE>();
		tagEncodingReverseMap = new HashMap<q_2, Gen2.TagEncodingE>();
		targetReverseMap = new HashMap<r_2, Gen2.TargetE>();
		writeModeReverseMap = new HashMap<u_2, Gen2.WriteModeE>();
		regionReverseMap = new HashMap<g0.e_2, RegionCode>();
		protocolReverseMap = new HashMap<q0, Protocol>();
		tariReverseMap = new HashMap<s_2, TariE>();

		// Each put below mirrors one in the forward maps. If a constant is added to one side and
		// not the other, encode or decode will return null for it.
		divideRatioReverseMap.put(d_2.DR64_3, DivideRatioE.DR64_3);
		divideRatioReverseMap.put(d_2.DR8, DivideRatioE.DR8);

		memBankReverseMap.put(a_2.EPC, MemBankE.EPC);
		memBankReverseMap.put(a_2.RESERVED, MemBankE.RESERVED);
		memBankReverseMap.put(a_2.TID, MemBankE.TID);
		memBankReverseMap.put(a_2.USER, MemBankE.USER);

		sessionReverseMap.put(n_2.S0, SessionE.Session0);
		sessionReverseMap.put(n_2.S1, SessionE.Session1);
		sessionReverseMap.put(n_2.S2, SessionE.Session2);
		sessionReverseMap.put(n_2.S3, SessionE.Session3);

		tagEncodingReverseMap.put(q_2.FM0, TagEncodingE.FM0);
		tagEncodingReverseMap.put(q_2.M2, TagEncodingE.M2);
		tagEncodingReverseMap.put(q_2.M4, TagEncodingE.M4);
		tagEncodingReverseMap.put(q_2.M8, TagEncodingE.M8);

		targetReverseMap.put(r_2.A, TargetE.A);
		targetReverseMap.put(r_2.AB, TargetE.AB);
		targetReverseMap.put(r_2.B, TargetE.B);
		targetReverseMap.put(r_2.BA, TargetE.BA);

		writeModeReverseMap.put(u_2.BLOCK_ONLY, WriteModeE.BLOCK_ONLY);
		writeModeReverseMap.put(u_2.WORD_ONLY, WriteModeE.WORD_ONLY);

		// These are the same nine pairs as regionMap, listed in a different order, so each mapped
		// region comes back unchanged from an encode followed by a decode.
		regionReverseMap.put(g0.e_2.EU, RegionCode.Europe1);
		regionReverseMap.put(g0.e_2.EU2, RegionCode.Europe2);
		regionReverseMap.put(g0.e_2.EU3, RegionCode.Europe3);
		regionReverseMap.put(g0.e_2.KR, RegionCode.Korea);
		regionReverseMap.put(g0.e_2.NA, RegionCode.NA);
		regionReverseMap.put(g0.e_2.PRC, RegionCode.China);
		regionReverseMap.put(g0.e_2.IN, RegionCode.IN);
		regionReverseMap.put(g0.e_2.OPEN, RegionCode.OPEN);
		regionReverseMap.put(g0.e_2.PRC2, RegionCode.China2);

		protocolReverseMap.put(q0.GEN2, Protocol.Gen2);
		protocolReverseMap.put(q0.ISO180006B, Protocol.ISO18000_6B);

		tariReverseMap.put(s_2.TARI_12_5US, TariE.TARI_12_5US);
		tariReverseMap.put(s_2.TARI_25US, TariE.TARI_25US);
		tariReverseMap.put(s_2.TARI_6_25US, TariE.TARI_6_25US);

		/* now we register all reader parameters */
		registerParameters();
	}

	/**
	 * Groups native numeric codes into ReaderException.ERROR categories by exact value. A code
	 * that is not listed falls to UNDEFINE_EORROR, even when it lies between listed ones. For
	 * example, 1036 gives OPFAILED_EORROR, 1037 is skipped by the switch and gives
	 * UNDEFINE_EORROR, and 263 and 264, which sit between 262 and 265, also give UNDEFINE_EORROR.
	 */
	private ReaderException.ERROR mapErrorCode(int errCode) {
		ERROR err;
		switch (errCode) {

		// The listed codes from 256 to 769 are reported as communication data errors. Code 257 is
		// one of the two codes that make `doReadTags` call `resetReader`.
		case 256:
		case 257:
		case 258:
		case 259:
		case 260:
		case 261:
		case 262:
		case 265:
		case 266:
		case 512:
		case 513:
		case 768:
		case 769:
			err = ReaderException.ERROR.COMMUNICATION_DATA_EORROR;
			break;

		// This hardware-alert group includes 1285, the other code that makes `doReadTags` call
		// `resetReader` before it rethrows.
		case 770:
		case 771:
		case 772:
		case 773:
		case 774:
		case 1280:
		case 1281:
		case 1282:
		case 1283:
		case 1284:
		case 1285:
			err = ReaderException.ERROR.HARDWAREALERT_EORROR;
			break;

		case 1024:
		case 1025:
		case 1026:
		case 1027:
		case 1028:
		case 1029:
		case 1030:
		case 1031:
		case 1032:
		case 1033:
		case 1034:
		case 1035:
		case 1036:
		case 1038:
		case 1039:
		case 1056:
		case 1059:
		case 1060:
		case 1067:
		case 1071:
		case 1072:
			err = ReaderException.ERROR.OPFAILED_EORROR;
			break;

		// 32512 and 32513 are the only codes that map to SERIOUS_EORROR. A ReaderFatalException
		// reaches the same category through `translateException`, but without a code.
		case 32512:
		case 32513:
			err = ReaderException.ERROR.SERIOUS_EORROR;
			break;

		// Exactly four codes, 1536 to 1539, map to TAG_EORROR.
		case 1536:
		case 1537:
		case 1538:
		case 1539:
			err = ReaderException.ERROR.TAG_EORROR;
			break;
		default:
			err = ReaderException.ERROR.UNDEFINE_EORROR;
			break;
		}
		return err;
	}

	/**
	 * Calls `clearParameters` and then defines each path with five arguments: the path, the value
	 * type, a default, a flag and a converter. The flag is false for exactly the paths backed by
	 * helper reader classes that take this instance. In the anonymous converters, the trailing
	 * `return val` after a catch is reached only when `translateException` returns instead of
	 * throwing. gen2WriteMode is the one path defined with no converter and the default WORD_ONLY.
	 */
	private void registerParameters() {
		clearParameters();

		// The default is Boolean.FALSE. Decode casts whatever `reader.a` returns for this path to
		// Boolean, so a value of another type throws ClassCastException rather than a
		// ReaderException.
		defineParameter(ReaderPaths.antennaCheckPort, Boolean.class,
				Boolean.FALSE, true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						// Returning from inside the try means the value from `reader` wins. `val`
						// comes back only when `translateException` finds no matching class name
						// and returns.
						try {
							return (Boolean) reader
									.a(ReaderPaths.antennaCheckPort);
						} catch (com.zenmelio.ReaderException e1) {
							translateException(e1);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.antennaCheckPort,
									(Boolean) val);
						} catch (com.zenmelio.ReaderException e1) {
							translateException(e1);
						}
						return val;
					}
				});

		// These read-only paths delegate to helper classes constructed with this instance, so they
		// have no default and their flag is false.
		defineParameter(ReaderPaths.antennaConnectedPortList, int[].class, null,
				false, new ConnectedPortListReader(this));
		defineParameter(ReaderPaths.antennaPortList, int[].class, null, false,
				new PortListReader(this));

		// Decode rebuilds a Gen2Password from the `a` field of the j_2 that `reader` returns, and
		// gives null when nothing comes back. Encode wraps `Gen2Password.password` in a new j_2,
		// the same wrapping that `applyTagOption` uses for its password argument.
		defineParameter(ReaderPaths.gen2AccessPassword, ReaderEventListener.class,
				null, true, new ParameterConverter() {
					public Object decode(Object val) throws ReaderException {
						j_2 tmr = null;
						
						try {
							tmr = (j_2) reader
									.a(ReaderPaths.gen2AccessPassword);
						} catch (com.zenmelio.ReaderException e1) {
							translateException(e1);
						}
						return tmr != null ? new Gen2Password(
								tmr.a) : null;
					};

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							Gen2Password pass = (Gen2Password) val;
							j_2 tmr = new j_2(
									pass.password);
							reader.a(ReaderPaths.gen2AccessPassword, tmr);
						} catch (com.zenmelio.ReaderException e1) {
							translateException(e1);
						}
						return val;
					}

				});
		// An Integer passthrough. Decode starts from 0 and unboxes the value that `reader`
		// returns, so it yields 0 only when `translateException` returns without throwing.
		defineParameter(ReaderPaths.gen2Blf, Integer.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						int blf = 0;
						try {
							blf = (Integer) reader.a(ReaderPaths.gen2Blf);
						} catch (com.zenmelio.ReaderException e1) {

							translateException(e1);
						}

						return blf;

					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.gen2Blf, (Integer) val);
						} catch (com.zenmelio.ReaderException e1) {

							translateException(e1);
						}

						return val;
					}
				});

		// type Gen2.Q
		defineParameter(ReaderPaths.gen2Q, Gen2.Q.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						// The native Q comes back as a k_2. An e_2 instance becomes Gen2.DynamicQ.
						// Any other value is treated as an o_2 whose `a` field becomes the StaticQ
						// initial value; for example, an o_2 with a = 4 decodes to StaticQ(4).
						Gen2.Q q = null;

						k_2 qtmr = null;
						try {
							qtmr = (k_2) reader.a(ReaderPaths.gen2Q);
						} catch (com.zenmelio.ReaderException e1) {
							translateException(e1);
						}
						if (qtmr instanceof e_2) {
							q = new Gen2.DynamicQ();
						} else {
							q = new Gen2.StaticQ(
									((o_2) qtmr).a);
						}

						return q;

					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							Gen2.Q q = (Gen2.Q) val;

							// Mirrors decode: a DynamicQ sends a fresh e_2. Every other Gen2.Q
							// must be a StaticQ, whose initialQ goes into an o_2; any other Q
							// subtype throws ClassCastException at the cast.
							if (q instanceof Gen2.DynamicQ) {
								reader.a(ReaderPaths.gen2Q,
										new e_2());
							} else {
								reader.a(
										ReaderPaths.gen2Q,
										new o_2(
												((Gen2.StaticQ) q).initialQ));
							}
						} catch (com.zenmelio.ReaderException e1) {

							translateException(e1);
						}

						return val;
					}
				});
		// type Gen2.TariE
		defineParameter(ReaderPaths.gen2Tari, Gen2.TariE.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						s_2 tmr_tari = null;

						try {
							tmr_tari = (s_2) reader
									.a(ReaderPaths.gen2Tari);
						} catch (com.zenmelio.ReaderException e1) {

							translateException(e1);
						}
						// The reverse lookup gives null for a native value that is not in
						// tariReverseMap. It also gives null when tmr_tari stayed null because
						// `translateException` returned.
						Gen2.TariE tari = tariReverseMap
								.get(tmr_tari);

						return tari;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							s_2 tmrTari;
							// A TariE without an entry, or a null val, sends null to `reader.a`,
							// while the caller's val is still returned as if it had been set.
							tmrTari = tariMap.get((Gen2.TariE) val);
							reader.a(ReaderPaths.gen2Tari, tmrTari);
						} catch (com.zenmelio.ReaderException e1) {

							translateException(e1);
						}

						return val;
					}
				});
		// type Gen2.SessionE
		defineParameter(ReaderPaths.gen2Session, Gen2.SessionE.class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {

						Gen2.SessionE session = null;

						n_2 tmr_session = null;

						try {
							tmr_session = (n_2) reader
									.a(ReaderPaths.gen2Session);
						} catch (com.zenmelio.ReaderException e1) {

							translateException(e1);
						}
						// Same reverse-map decode as tari: the four native sessions S0 to S3
						// become Session0 to Session3, and anything else becomes null.
						session = sessionReverseMap
								.get(tmr_session);

						return session;

					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							n_2 tmrSession;

							// Session0 to Session3 go out as n_2.S0 to S3; no other SessionE
							// values are mapped.
							tmrSession = sessionMap.get((Gen2.SessionE) val);
							reader.a(ReaderPaths.gen2Session, tmrSession);
						} catch (com.zenmelio.ReaderException e1) {

							translateException(e1);
						}

						return val;
					}
				});
		// type Gen2.TagEncoding
		defineParameter(ReaderPaths.gen2TagEncoding, TagEncodingE.class,
				null, true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						q_2 tmr_tagEncoding = null;
						try {
							tmr_tagEncoding = (q_2) reader
									.a(ReaderPaths.gen2TagEncoding);
						} catch (com.zenmelio.ReaderException e1) {
							translateException(e1);
						}
						// Decodes FM0, M2, M4 and M8 through tagEncodingReverseMap; any other
						// native value gives null.
						TagEncodingE tagEncoding = tagEncodingReverseMap
								.get(tmr_tagEncoding);

						return tagEncoding;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							q_2 tmrTagEncoding;
							// The forward lookup follows the same null-for-missing rule as the
							// other enum converters.
							tmrTagEncoding = tagEncodingMap.get((TagEncodingE) val);
							reader.a(ReaderPaths.gen2TagEncoding, tmrTagEncoding);
						} catch (com.zenmelio.ReaderException e1) {
							translateException(e1);
						}
						return val;
					}
				});
		// type Gen2.TargetE
		defineParameter(ReaderPaths.gen2Target, Gen2.TargetE.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						Gen2.TargetE target = null;

						r_2 tmr_target = null;
						try {

							tmr_target = (r_2) reader
									.a(ReaderPaths.gen2Target);
						} catch (com.zenmelio.ReaderException e1) {

							translateException(e1);
						}
						// The A, AB, B and BA targets round-trip through targetMap and
						// targetReverseMap under identical names.
						target = targetReverseMap.get(tmr_target);

						return target;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							r_2 tmrtarget;
							// An unmapped or null TargetE is sent to `reader.a` as null.
							tmrtarget = targetMap.get((Gen2.TargetE) val);
							reader.a(ReaderPaths.gen2Target, tmrtarget);
						} catch (com.zenmelio.ReaderException e1) {

							translateException(e1);
						}

						return val;
					}
				});
		// type Gen2.WriteModeE
		defineParameter(
				ReaderPaths.gen2WriteMode,
				Gen2.WriteModeE.class,
				Gen2.WriteModeE.WORD_ONLY, true, null);

		// A Boolean passthrough with a null default; decode returns the value from `reader`
		// directly from inside the try.
		defineParameter(ReaderPaths.radioEnablePowerSave, Boolean.class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {

						try {
							return (Boolean) reader
									.a(ReaderPaths.radioEnablePowerSave);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.radioEnablePowerSave,
									(Boolean) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}

						return val;
					}
				});
		// int[][] passes unchanged in both directions. The caller's array object is the one handed
		// to `reader.a` and also the one returned.
		defineParameter(ReaderPaths.radioPortReadPowerList, int[][].class,
				null, true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return (int[][]) reader
									.a(ReaderPaths.radioPortReadPowerList);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.radioPortReadPowerList,
									(int[][]) val);

						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}

						return val;
					}
				});
		// Decode starts from null, so a failure that `translateException` does not turn into a
		// throw yields null here rather than val.
		defineParameter(ReaderPaths.radioPortWritePowerList, int[][].class,
				null, true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {

						int[][] enableSave = null;
						try {
							enableSave = (int[][]) reader
									.a(ReaderPaths.radioPortWritePowerList);

						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return enableSave;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.radioPortWritePowerList,
									(int[][]) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}

						return val;
					}
				});
		// Per-port power as IntTriple entries. Decode asks `reader` for the list and then, in one
		// hardware case, rewrites slot 1 before returning it.
		defineParameter(ReaderPaths.radioPortPowerList, IntTriple[].class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {

						IntTriple[] enableSave = null;
						try {
							enableSave = (IntTriple[]) reader
									.a(ReaderPaths.radioPortPowerList);

						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						// When hardwareInfo.enabled is set and hardwareInfo.timeout equals 2, slot
						// 1 is replaced by a triple for port 2 that copies slot 0's second and
						// third values. For example, {(1,2700,2600),(2,0,0)} decodes as
						// {(1,2700,2600),(2,2700,2600)}. The list needs at least two entries for
						// this step.
						if (hardwareInfo.enabled && hardwareInfo.timeout == 2) {
							enableSave[1] = new IntTriple(2, enableSave[0].second, enableSave[0].third);
						}
						return enableSave;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							// With hardwareInfo.enabled, only the first entry is sent to the reader.
							if (hardwareInfo.enabled) {
								// Later entries are dropped only from what `reader.a` receives;
								// the caller's full array is still returned as the stored value.
								IntTriple[] data = (IntTriple[]) val;
								reader.a(ReaderPaths.radioPortPowerList,
										new IntTriple[] { data[0] });
							} else {
								reader.a(ReaderPaths.radioPortPowerList,
										(IntTriple[]) val);
							}
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}

						return val;
					}
				});

		// Power limits and temperature are read-only, with null defaults.
		defineParameter(ReaderPaths.radioPowerMax, Integer.class, null, false,
				new RadioPowerMaxReader(this));

		defineParameter(ReaderPaths.radioPowerMin, Integer.class, null, false,
				new RadioPowerMinReader(this));

		defineParameter(ReaderPaths.radioTemperature, Integer.class, null,
				false, new RadioTemperatureReader(this));

		// An Integer passthrough for the read power, with no range check made on this side.
		defineParameter(ReaderPaths.radioReadPower, Integer.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {

						try {
							return (Integer) reader
									.a(ReaderPaths.radioReadPower);
						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}

						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.radioReadPower, (Integer) val);
						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}
				});

		// The write power follows the same Integer passthrough as the read power above.
		defineParameter(ReaderPaths.radioWritePower, Integer.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {

						try {
							return (Integer) reader
									.a(ReaderPaths.radioWritePower);

						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {

						try {
							reader.a(ReaderPaths.radioWritePower, (Integer) val);

						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}
				});

		// The default is a fresh CommandParams. Decode never calls `reader` and returns val
		// unchanged, which `setWorkMode` relies on when it reads the plan back and sets it again.
		defineParameter(ReaderPaths.readPlan, TimeoutSetting.class, new CommandParams(), true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {

							k0 plan;
							// A single CommandParams becomes one k0 sent directly. Any other value
							// must be a ParamArray, whose items become a k0 array wrapped in e0.
							if (val instanceof CommandParams) {
								CommandParams param = (CommandParams) val;

								// The k0 constructor shape depends on which of getConfig and
								// getFilter are null. With neither set, only antennas and protocol
								// are passed. With only a filter, null fills the config slot. With
								// only a config, the operation is left out. With both, all four
								// values are passed. Timeout is included in every shape except the
								// one with neither set. getConfig goes through `toNativeFilter`
								// and getFilter goes through `toNativeTagOperation`.
								if (param.getConfig() == null) {
									if (param.getFilter() == null) {
										plan = new k0(param.getAntennas(),
												protocolMap.get(param
														.getProtocol()));
									} else {
										plan = new k0(param.getAntennas(),
												protocolMap.get(param
														.getProtocol()),
												null,
												toNativeTagOperation(param
														.getFilter()),
												param.timeout);
									}
								} else {
									if (param.getFilter() == null) {
										plan = new k0(param.getAntennas(),
												protocolMap.get(param
														.getProtocol()),
												toNativeFilter(param
														.getConfig()),
												param.timeout);
									} else {
										plan = new k0(
												param.getAntennas(),
												protocolMap.get(param
														.getProtocol()),
												toNativeFilter(param
														.getConfig()),
												toNativeTagOperation(param
														.getFilter()),
												param.timeout);
									}
								}
								// The return inside the try means the trailing `return val` is
								// reached only after `translateException` returns.
								reader.a(ReaderPaths.readPlan, plan);
								return val;
							} else {
								// The cast throws ClassCastException for a value that is neither a
								// CommandParams nor a ParamArray.
								ParamArray params = (ParamArray) val;
								k0[] planArray = new k0[params
										.size()];

								// Each item gets the same four-way choice as the single case. For
								// example, a ParamArray of two items, one with only a config and
								// one with neither, yields {k0(ants, proto, filter, timeout),
								// k0(ants, proto)}.
								for (int k = 0; k < planArray.length; k++) {
									if (params.getItem(k).getConfig() == null) {
										if (params.getItem(k).getFilter() == null) {
											planArray[k] = new k0(
													params.getItem(k)
															.getAntennas(),
													protocolMap.get(params
															.getItem(k)
															.getProtocol()));
										} else {
											planArray[k] = new k0(
													params.getItem(k)
															.getAntennas(),
													protocolMap.get(params
															.getItem(k)
															.getProtocol()),
													null,
													toNativeTagOperation(params
															.getItem(k)
															.getFilter()),
													params.getItem(k).timeout);
										}
									} else {
										if (params.getItem(k).getFilter() == null) {
											planArray[k] = new k0(
													params.getItem(k)
															.getAntennas(),
													protocolMap.get(params
															.getItem(k)
															.getProtocol()),
													toNativeFilter(params
															.getItem(k)
															.getConfig()),
													params.getItem(k).timeout);
										} else {
											planArray[k] = new k0(
													params.getItem(k)
															.getAntennas(),
													protocolMap.get(params
															.getItem(k)
															.getProtocol()),
													toNativeFilter(params
															.getItem(k)
															.getConfig()),
													toNativeTagOperation(params
															.getItem(k)
															.getFilter()),
													params.getItem(k).timeout);
										}

									}
								}
								// The whole array is sent in one call; a ParamArray of size 0
								// sends an e0 holding an empty k0 array.
								e0 planList = new e0(
										planArray);
								reader.a(ReaderPaths.readPlan, planList);
								return val;
							}
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}

						return val;
					}
				});

		// An int[] passthrough; the table is neither sorted nor checked here.
		defineParameter(ReaderPaths.hopTable, int[].class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {

						try {
							return (int[]) reader
									.a(ReaderPaths.hopTable);

						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {

						try {

							reader.a(ReaderPaths.hopTable, (int[]) val);

						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		// Region codes are translated both ways through the region maps, unlike permaRegion and
		// permaRegionCode, which pass raw values.
		defineParameter(ReaderPaths.regionId, RegionCode.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						g0.e_2 tmrregion = null;
						try {
							// The reverse lookup is returned inside the try, so a native region
							// with no entry yields null rather than val.
							tmrregion = (g0.e_2) reader.a(ReaderPaths.regionId);
							return regionReverseMap.get(tmrregion);

						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}

						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {

						try {
							RegionCode region = (RegionCode) val;
							// An unmapped or null RegionCode reaches `reader.a` as null.
							reader.a(ReaderPaths.regionId,
									regionMap.get(region));
						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}
				});

		// In normal mode the antenna number passes straight through. With hardwareInfo.enabled,
		// encode turns it into port enables and always sets the tag-op antenna to 1.
		defineParameter(ReaderPaths.tagopAntenna, Integer.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {

						try {
							return (Integer) reader
									.a(ReaderPaths.tagopAntenna);

						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							// With hardwareInfo.enabled, values 1 to 4 become enable flags on ports 1
							// and 2. For example, 1 gives port 1 off and port 2 on, and 3 gives
							// both on. The tag-op antenna is then always set to 1.
							if (hardwareInfo.enabled) {
								// In this mode the value must be 1 to 4, because no other value
								// fills antennaPorts.
								IntFlagPair[] antennaPorts = new IntFlagPair[2];

								if (((Integer) val).intValue() == 1) {
									antennaPorts[0] = new IntFlagPair(1, false);
									antennaPorts[1] = new IntFlagPair(2, true);
								}
								else if (((Integer) val).intValue() == 2) {
									antennaPorts[0] = new IntFlagPair(1, true);
									antennaPorts[1] = new IntFlagPair(2, false);
								}
								else if (((Integer) val).intValue() == 3) {
									antennaPorts[0] = new IntFlagPair(1, true);
									antennaPorts[1] = new IntFlagPair(2, true);
								}
								else if (((Integer) val).intValue() == 4) {
									antennaPorts[0] = new IntFlagPair(1, false);
									antennaPorts[1] = new IntFlagPair(2, false);
								}

								// `setAntennaPorts` translates its own failures into this
								// package's ReaderException, which this catch does not handle, so
								// a failure there propagates before the tagopAntenna path is set.
								setAntennaPorts(antennaPorts);

								reader.a(ReaderPaths.tagopAntenna,
										Integer.valueOf(1));
							} else {
								reader.a(ReaderPaths.tagopAntenna, (Integer) val);
							}
						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}

						return val;
					}
				});

		// Protocol goes out through protocolMap and comes back through protocolReverseMap; an
		// unmapped native protocol decodes as null.
		defineParameter(ReaderPaths.tagopProtocol, Protocol.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {

						q0 tmr_protocol = null;
						try {
							tmr_protocol = (q0) reader.a(ReaderPaths.tagopProtocol);
							return protocolReverseMap.get(tmr_protocol);

						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}

						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.tagopProtocol,
									protocolMap.get((Protocol) val));
						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}
				});

		// Version strings are read-only and come from helper classes.
		defineParameter(ReaderPaths.hardwareVersion, String.class, null, false,
				new HardwareVersionReader(this));

		defineParameter(ReaderPaths.softwareVersion, String.class, null, false,
				new SoftwareVersionReader(this));

		// The declared type is the native q0 array, so callers get q0 values without a pass
		// through protocolReverseMap.
		defineParameter(ReaderPaths.supportedProtocols, q0[].class, null,
				false,
				new SupportedProtocolsReader(this)
				);

		// The default is 1000. Val is passed as Object without a cast, so whatever type the caller
		// stores reaches `reader.a` unchecked.
		defineParameter(ReaderPaths.commandTimeout, Integer.class, 1000, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.commandTimeout);
						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.commandTimeout, val);
						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}
				});
		
		// The default is 100. This uses the same uncast passthrough as commandTimeout.
		defineParameter(ReaderPaths.transportTimeout, Integer.class, 100, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.transportTimeout);
						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.transportTimeout, val);
						} catch (com.zenmelio.ReaderException e) {

							translateException(e);
						}
						return val;
					}
				});

		// Each initMode converter from here through initModeXbCustom has the same shape. Decode
		// returns what `reader.a(path)` gives, and encode casts to String, so a non-String value
		// throws ClassCastException before reaching `reader`.
		defineParameter(ReaderPaths.initModeAppSign, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeAppSign);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeAppSign, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeWorkMode, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeWorkMode);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeWorkMode,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeTimeout, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeTimeout);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeTimeout, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeSelectOption, String.class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeSelectOption);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeSelectOption,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeSelectAddress, String.class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeSelectAddress);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeSelectAddress,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeSelectLength, String.class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeSelectLength);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeSelectLength,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeSelectFilterData, String.class,
				null, true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader
									.a(ReaderPaths.initModeSelectFilterData);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeSelectFilterData,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeRfu, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeRfu);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeRfu, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModePower, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModePower);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModePower, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeRegion, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeRegion);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeRegion, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeRfu2, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeRfu2);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeRfu2, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeFrequency, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeFrequency);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeFrequency,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeHighRssi, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeHighRssi);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeHighRssi, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeSession, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeSession);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeSession, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeTarget, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeTarget);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeTarget, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeSendTime, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeSendTime);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeSendTime, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeQValue, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeQValue);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeQValue, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeReadBank, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeReadBank);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeReadBank, (String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeReadAddress, String.class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeReadAddress);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeReadAddress,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeReadLength, String.class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeReadLength);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeReadLength,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeReadPassword, String.class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeReadPassword);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeReadPassword,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeReadMode, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeReadMode);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeReadMode,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeBlueName, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeBlueName);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeBlueName,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.initModeXbCustom, String.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.initModeXbCustom);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.initModeXbCustom,
									(String) val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		// Decode applies the same slot-1 rewrite as radioPortPowerList. Encode does not send
		// IntTriple objects; it sends a flattened short array.
		defineParameter(ReaderPaths.permaAntennaPower, IntTriple[].class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						IntTriple[] enableSave = null;
						try {
							enableSave = (IntTriple[]) reader
									.a(ReaderPaths.permaAntennaPower);

						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						// Uses the same two hardwareInfo conditions and the same copy of slot 0's
						// second and third values into a port-2 triple.
						if (hardwareInfo.enabled && hardwareInfo.timeout == 2) {
							enableSave[1] = new IntTriple(2, enableSave[0].second, enableSave[0].third);
						}
						return enableSave;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							// A null value is forwarded as null and returned at once, without the
							// flattening below.
							if (val == null) {
								reader.a(ReaderPaths.permaAntennaPower, (Object) null);
								return val;
							}

							// Each triple becomes three shorts: second, third and a 0, with first
							// dropped, so the array is three times data.length. For example,
							// {(1,2000,2100),(2,1800,1900)} becomes {2000,2100,0,1800,1900,0}. The
							// cast keeps only the low 16 bits, so values must fit in a short.
							IntTriple[] data = (IntTriple[]) val;
							short[] source = new short[data.length * 3];
							int index = 0;

							for (int i = 0; i < data.length; i++) {
								source[index++] = (short) data[i].second;
								source[index++] = (short) data[i].third;
								source[index++] = 0;
							}
							reader.a(ReaderPaths.permaAntennaPower, source);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;

					}

				});

		defineParameter(ReaderPaths.permaWorkProfile, Integer.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.permaWorkProfile);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						// -1 is returned here instead of val, so a caller sees -1 whenever
						// `translateException` returns without throwing.
						return -1;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.permaWorkProfile, val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		// The frequency list and frequency time pass through uncast in both directions.
		defineParameter(ReaderPaths.permaFrequency, int[].class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.permaFrequency);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.permaFrequency, val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.permaFrequencyTime, Integer.class, null,
				true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.permaFrequencyTime);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.permaFrequencyTime, val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.permaReaderConfigCheckAnt, Boolean.class,
				null, true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							int data = (Integer) reader
									.a(ReaderPaths.permaReaderConfigCheckAnt);
							// 0x5a and 0 both decode as false, and any other integer decodes as
							// true. A true written by encode goes out as 1 and reads back as true.
							if (data == 0x5a || data == 0) {
								return Boolean.FALSE;
							}
							return Boolean.TRUE;
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;

					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							// True becomes 1, while false and null both become 0.
							reader.a(
									ReaderPaths.permaReaderConfigCheckAnt,
									Integer.valueOf((val != null && ((Boolean) val)) ? 0x01
											: 0x00));
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;

					}
				});

		// A raw Integer, not passed through regionMap; compare regionId.
		defineParameter(ReaderPaths.permaRegion, Integer.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.permaRegion);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.permaRegion, val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		defineParameter(ReaderPaths.permaProtocolGen2Q, Gen2.Q.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							Gen2.Q q = null;
							int data = (Integer) reader
									.a(ReaderPaths.permaProtocolGen2Q);
							// 0x5a and -1 both mean dynamic Q
							if (data == 0x5a || data == -1)
								q = new Gen2.DynamicQ();
							else
								q = new Gen2.StaticQ(data);

							return q;
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							// Null is forwarded as null, DynamicQ is sent as -1 and StaticQ sends
							// its initialQ. So StaticQ(5) writes 5 and decodes back to StaticQ(5),
							// and DynamicQ writes -1 and decodes back to DynamicQ.
							if (val == null)
								reader.a(ReaderPaths.permaProtocolGen2Q, (Object) null);
							else {
								if (val instanceof Gen2.DynamicQ)
									reader.a(ReaderPaths.permaProtocolGen2Q, Integer.valueOf(-1));
								else
									reader.a(
											ReaderPaths.permaProtocolGen2Q,
											Integer.valueOf(((Gen2.StaticQ) val).initialQ));
							}
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		// The value passes unchanged in both directions, without sessionMap or targetMap, so its
		// form is whatever the caller stores and whatever `reader` returns.
		defineParameter(ReaderPaths.permaProtocolGen2Target, Gen2.SessionE.class,
				null, true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.permaProtocolGen2Target);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(
									ReaderPaths.permaProtocolGen2Target,
									val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		// The same uncast passthrough applies here, bypassing the enum maps.
		defineParameter(ReaderPaths.permaProtocolGen2Miller, Gen2.TargetE.class,
				null, true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader
									.a(ReaderPaths.permaProtocolGen2Miller);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.permaProtocolGen2Miller,
									val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

		// The region code goes to `reader` as given, without regionMap.
		defineParameter(ReaderPaths.permaRegionCode, RegionCode.class, null, true,
				new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						try {
							return reader.a(ReaderPaths.permaRegionCode);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.permaRegionCode, val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});
		
		// Decode never calls `reader` and just returns val; only encode sends the value.
		defineParameter(ReaderPaths.permaReset, Boolean.class,
				null, true, new ParameterConverter() {

					@Override
					public Object decode(Object val) throws ReaderException {
						return val;
					}

					@Override
					public Object encode(Object val) throws ReaderException {
						try {
							reader.a(ReaderPaths.permaReset, val);
						} catch (com.zenmelio.ReaderException e) {
							translateException(e);
						}
						return val;
					}
				});

	}

	/**
	 * A null filter, or one `toNativeFilter` does not recognise, is sent as null. The password is
	 * wrapped in j_2, as the access-password converter does.
	 */
	@Override
	protected void applyTagOption(ReadConfig filter, int password)
			throws ReaderException {
		com.zenmelio.n0 f = null;
		if (filter != null)
			f = toNativeFilter(filter);
		try {
			reader.a(f, new j_2(password));
		} catch (com.zenmelio.ReaderException e) {

			translateException(e);
		}

	}

	/**
	 * Does nothing when `initialize` never assigned `reader`.
	 */
	@Override
	public void close() {
		if (reader != null)
			reader.f();
	}
	
	/**
	 * `doReadTags` calls this after internal codes 1285 and 257. A failure here is translated and
	 * thrown in place of the original exception.
	 */
	protected void resetReader() throws ReaderException
	{
		try {
			reader.b();
		} catch (com.zenmelio.ReaderException e) {
			translateException(e);

		}
	}
	
	/**
	 * Chooses the thrown type by testing the exception's class name for substrings in order:
	 * ReaderCodeException, ReaderCommException, ReaderParseException, ReaderFatalException, then
	 * ReaderException. If none matches, the method returns normally and each caller carries on to
	 * its fallback value.
	 */
	void translateException(com.zenmelio.ReaderException e) throws ReaderException
	{
		if(e.getClass().getName().contains("ReaderCodeException"))
		{
			// The raw code is kept on the ReaderErrorInfoException beside its category. For
			// example, 1029 throws OPFAILED_EORROR with 1029 attached.
			int errCode= ((ReaderCodeException) e).getCode();
			throw new ReaderErrorInfoException(mapErrorCode(errCode),errCode,e.getMessage());
		}
		else if(e.getClass().getName().contains("ReaderCommException"))
		{
			// The native message is kept and the category is fixed at PORT_OP_EORROR.
			throw new ReaderFault(ERROR.PORT_OP_EORROR, e.getMessage());
		}
		else if(e.getClass().getName().contains("ReaderParseException"))
		{
			// The native message is discarded and replaced by the fixed text need_reset.
			throw new ReaderFault(ERROR.COMMUNICATION_DATA_EORROR, "need_reset");
		}
		else if(e.getClass().getName().contains("ReaderFatalException"))
		{
			throw new ReaderErrorException(ERROR.SERIOUS_EORROR, e.getMessage());
		}
		else if(e.getClass().getName().contains("ReaderException"))
		{
			throw new ReaderException(ERROR.UNDEFINE_EORROR, e.getMessage());
		}

	}

	@Override
	protected void applyTagOperation(ReadConfig filter, AbstractReader action)
			throws ReaderException {

		// The filter is optional, with null meaning none. The action goes through
		// `toNativeLockAction`, which needs a non-null action.
		com.zenmelio.n0 f = null;
		if (filter != null)
			f = toNativeFilter(filter);
		o0 op = toNativeLockAction(action);
		
		try {
			reader.a(f, op);
		} catch (com.zenmelio.ReaderException e) {
			translateException(e);
		}
	}

	@Override
	protected short[] readTagMemoryData(ReadConfig filter, MemBankE bank, int address,
			int count) throws ReaderException {
		// Starts as an empty array, which is what returns if `translateException` does not throw.
		short[] ret = new short[0];
		com.zenmelio.n0 f = null;
		if (filter != null)
			f = toNativeFilter(filter);
		// The bank is sent as the ordinal of its a_2 constant, so the declaration order of a_2
		// decides the number. The bank must have an entry in memBankMap.
		a_2 mb = memBankMap.get(bank);
		try {
			ret = reader.a(f, mb.ordinal(), address, count);
		} catch (com.zenmelio.ReaderException ex) {

			translateException(ex);
		}

		return ret;
	}

	@Override
	protected void writeTagMemoryData(ReadConfig filter, MemBankE bank, int address,
			short[] data) throws ReaderException {
		com.zenmelio.n0 f = null;
		if (filter != null)
			f = toNativeFilter(filter);
		// Uses the same ordinal-based bank number as the memory read, so the bank must likewise
		// have an entry.
		a_2 mb = memBankMap.get(bank);

		try {
			reader.a(f, mb.ordinal(), address, data);
		} catch (com.zenmelio.ReaderException ex) {
			translateException(ex);
		}

	}

	/**
	 * Converts a ReadConfig into the native filter type; the result is null when the class is not
	 * recognised.
	 */
	private com.zenmelio.n0 toNativeFilter(ReadConfig readConfig) {
		com.zenmelio.n0 f = null;

		// Matching is by exact class name, so a subclass of Gen2TagFilter is not recognised. The
		// attribute from GetAttribe must be a MemBankE and goes through memBankMap, while invert,
		// address, length and data pass through to m_2.
		if (readConfig.getClass().getName().equals("com.norrilin.Gen2$Gen2TagFilter")) {
			Gen2TagFilter filter = (Gen2TagFilter) readConfig;
			a_2 membank = memBankMap.get((MemBankE) filter.GetAttribe());
			f = new m_2(filter.Invert(), membank,
					filter.Filteraddress(), filter.Filterlength(),
					filter.FilterData());
		} 
		// EPC filter
		else if (readConfig.getClass().getName().equals("com.norrilin.k"))
		{
			// Only the epc field of the k instance is used; it is handed to c0.
			k tempFilder = (k) readConfig;
			
			f= new c0(tempFilder.epc);
		}
		// Callers treat this null as no filter.
		return f;
	}

	@Override
	protected void startFirmwareUpdateInternal(String file,
			RfidFirmwareUpdateListener listener) throws ReaderException {
		// An IOException becomes a ReaderException carrying only its message, while native reader
		// exceptions go through `translateException`.
		try {
			reader.a(file, listener);
		} catch (IOException e) {
			throw new ReaderException(e.getMessage());
		}
		catch (com.zenmelio.ReaderException e) {
			translateException(e);
		}
	}

	@Override
	public EventDispatcher getOperations() {
		return eventDispatcher;
	}

	/**
	 * Any object whose class name is not exactly Gen2LockAction is cast to ParamHolder, and its
	 * value is wrapped in z; a different type throws ClassCastException.
	 */
	private o0 toNativeLockAction(AbstractReader lock) {
		if (lock.getClass().getName().equals("com.norrilin.Gen2$Gen2LockAction")) {
			Gen2LockAction act = (Gen2LockAction) lock;
			return new i_2(act.mask, act.action);
		} else {

			ParamHolder ph = (ParamHolder) lock;
			return new z(ph.value);
		}
	}

	@Override
	protected void setWorkMode(int mode) throws ReaderException {
		try {
			CommandParams params;
			// The stored plan must be a single CommandParams here, because a ParamArray plan fails
			// this cast.
			params = (CommandParams) getParameterWithRetry(ReaderPaths.readPlan);
			setParameterWithRetry(ReaderPaths.readPlan, params);
			// The mode call comes after the plan has been set again. lastInventoryMillis is taken
			// after the call returns, so inventory timestamps count from when the mode call
			// finished.
			reader.a(mode);
			lastInventoryMillis = System.currentTimeMillis();
		} catch (com.zenmelio.ReaderException e) {
			translateException(e);
		}
	}

	/**
	 * Builds a TagReadRecord from seven values read off r0, in constructor order; `doReadTags` is
	 * the only caller in this file.
	 */
	private TagReadRecord convertTagRead(r0 record) throws ReaderException {
		return new TagReadRecord(record.g().a(), record.b(),
				record.e(), record.f(), record.d(),
				record.h(), record.c());
	}

	@Override
	protected void stopReading() throws ReaderException {
		try {
			// The no-argument `reader.a()` ends reading, and its failures are translated like the
			// others.
			reader.a();
		} catch (com.zenmelio.ReaderException e) {

			translateException(e);
		}
	}

	/**
	 * Copies the pair's value and flag into a g0.c_2; `setAntennaPorts` applies this to each
	 * entry.
	 */
	private g0.c_2 toNativeAntenna(IntFlagPair antenna) {
		return new g0.c_2(antenna.getValue(),
				antenna.getFlag());
	}

	/**
	 * Tests the operation types in a fixed order, and the first instanceof match wins. An
	 * unrecognised type, or null, returns null; the readPlan converter then passes that on inside
	 * k0.
	 */
	private p0 toNativeTagOperation(TagFilter op) {
		p0 tmrop = null;
		if (op instanceof BlockPermaLock) {
			BlockPermaLock bpl = (BlockPermaLock) op;
			tmrop = new b_2(
					memBankMap.get(bpl.Bank), bpl.ReadLock,
					bpl.BlockPtr, bpl.BlockRange, bpl.Mask);
		} else if (op instanceof BlockWrite) {
			BlockWrite bw = (BlockWrite) op;
			tmrop = new c_2(
					memBankMap.get(bw.Bank), bw.WordPtr,
					bw.WordCount, bw.Data);
		} else if (op instanceof Kill) {
			Kill kill = (Kill) op;
			tmrop = new f_2(kill.KillPassword);
		} else if (op instanceof Lock) {
			Lock lockop = (Lock) op;
			// The Lock's Action must be a Gen2LockAction, because the result is cast to i_2 and a
			// ParamHolder action would produce z and fail the cast.
			com.zenmelio.i_2 action = (com.zenmelio.i_2) toNativeLockAction(lockop.Action);
			tmrop = new h_2(
					lockop.AccessPassword, action);
		} else if (op instanceof ReadData) {
			ReadData rd = (ReadData) op;
			// Len is narrowed to byte, so lengths above 127 wrap to negative values.
			tmrop = new l_2(
					memBankMap.get(rd.Bank), rd.WordAddress,
					(byte) rd.Len);
		} else if (op instanceof WriteData) {
			WriteData wd = (WriteData) op;
			tmrop = new t_2(
					memBankMap.get(wd.Bank), wd.WordAddress,
					wd.Data);
		} else if (op instanceof WriteTag) {
			WriteTag wt = (WriteTag) op;

			// Only the EPC from WriteTag is used, passed to p_2 and wrapped in v_2.
			tmrop = new v_2(
					new p_2(wt.Epc.Epc()));
		}

		return tmrop;
	}

	/**
	 * Builds `reader` from the port name and antenna layout, sets the URI and optional baud rate,
	 * attaches the event listener, calls `reader.e()` and, in passive mode, loads antenna tables.
	 * Native failures anywhere are translated.
	 */
	@Override
	protected void initialize(AntennaLayout antLayout, ReaderChannel portInfo)
			throws ReaderException {

		try 
		{
			String co= portInfo.getPortName();
			if (co.toLowerCase().indexOf("com") >= 0)
			{
				portInfo.setParam("URI", "eapi:///" + co);
				reader = g0.a(portInfo, antLayout);
				reader.a("/reader/baudRate", Integer.valueOf((antLayout == AntennaLayout.M5E_NA7_ONEANTS)? 9600:115200));
			}	
			else if(antLayout == AntennaLayout.M45_FOURANTS)
			{
				portInfo.setParam("URI", "tmr://" + co+"/");
				reader = g0.a(portInfo, antLayout);
			}	
			else
			{
				// Other layouts on non-serial ports get an eapi URI with no baud rate set.
				portInfo.setParam("URI", "eapi:///" + co);
				reader = g0.a(portInfo, antLayout);
			}	
			
			// The listener runs whenever `reader` raises an event, and routes each kind of source
			// to `eventDispatcher`.
			reader.c().a(new SourceEventListener() {
				public void handleEvent(SourceEvent se) {
					// Dispatch compares exact classes, so a subclass of a result type, or a source
					// of any other class, is ignored.
					if (se.getSource().getClass() == RfidReaderProtocol.ReadResult.class) {
						RfidReaderProtocol.ReadResult sr = (RfidReaderProtocol.ReadResult) se.getSource();
						// A ReadResult with no tags fires nothing, unlike InventoryResult, which
						// fires even an empty array.
						if (sr.getTagCount() > 0) {
							TagReadRecord[] records = new TagReadRecord[sr.getTagCount()];
							for (int j = 0; j < sr.getTagCount(); j++) {
								RfidReaderProtocol.TagRecord trecord = sr.getTag(j);
								try {
									// When getStatus() is 0, each record carries its own fields. Otherwise
									// every slot is built from the batch-level getPayload() and getTrailer(), with
									// fixed 1, 1, 0, 0 and a zero timestamp.
									if (sr.getStatus() == 0)
										records[j] = new TagReadRecord(
												trecord.getEpc(), 1, 1,
												trecord.getRssi(),
												trecord.getPhase(), 0L,
												trecord.getUserData());
									else
										records[j] = new TagReadRecord(
												sr.getPayload(), 1, 1, 0, 0, 0L,
												sr.getTrailer());
								} catch (ReaderException e) {
									// A failure while building any record fires a message event
									// with the error text and returns, so the whole batch is
									// dropped, including records already built.
									SourceEvent ev = new SourceEvent(e
											.GetMessage());
									eventDispatcher.fireEvent(ev);
									return;
								} catch (Exception e) {
									SourceEvent ev = new SourceEvent(e
											.getMessage());
									eventDispatcher.fireEvent(ev);
									return;
								}
							}

							SourceEvent ev = new SourceEvent(records);
							eventDispatcher.fireEvent(ev);
						}
					} else if (se.getSource().getClass() == RfidReaderProtocol.InventoryResult.class) {
						RfidReaderProtocol.InventoryResult sr = (RfidReaderProtocol.InventoryResult) se.getSource();
						// Each record takes its antenna, read count, PC and CRC from the tag
						// itself, and no status check is made here.
						TagReadRecord[] records = new TagReadRecord[sr.getTagCount()];
						for (int j = 0; j < sr.getTagCount(); j++) {
							RfidReaderProtocol.TagRecord trecord = sr.getTag(j);
							try {
								// getTimestamp() is added to lastInventoryMillis, which turns the record's
								// time into wall-clock milliseconds from the start recorded in
								// setWorkMode.
								records[j] = new TagReadRecord(
										trecord.getEpc(),
										trecord.getAntennaId(),
										trecord.getReadCount(),
										trecord.getRssi(),
										trecord.getPhase(),
										trecord.getTimestamp()
												+ lastInventoryMillis,
										trecord.getUserData(), trecord.getPc(),
										trecord.getCrc());
							} catch (ReaderException e) {
								// As with read results, one bad record drops the whole inventory
								// batch and sends only the message.
								SourceEvent ev = new SourceEvent(e.GetMessage());
								eventDispatcher.fireEvent(ev);
								return;
							} catch (Exception e) {
								SourceEvent ev = new SourceEvent(e.getMessage());
								eventDispatcher.fireEvent(ev);
								return;
							}
						}
						SourceEvent ev = new SourceEvent(records);
						eventDispatcher.fireEvent(ev);
					} else if (se.getSource().getClass() == String.class) {
						// String and Float sources go to notifyCallbacks with the original event,
						// not wrapped in a new SourceEvent.
						eventDispatcher.notifyCallbacks(se);
					} else if (se.getSource().getClass() == Float.class) {
						eventDispatcher.notifyCallbacks(se);
					}
				}
			});

			// `reader.e()` is called only after the listener has been attached through
			// `reader.c()`.
			reader.e();
			
			// Antenna tables load only when commMode equals Passivity's value; getParam must
			// return an Integer for this cast. Four layouts are handled in three branches, and
			// each table is sent as given.
			if(((Integer)portInfo.getParam(ReaderPaths.commMode)) == WorkMode2.Passivity.value()) {
				if ((antLayout == AntennaLayout.M5E_A7_FOURANTS) || (antLayout == AntennaLayout.M5E_NA7_FOURANTS)) {
					int[][] txRxMap = {{1,1,1},{2,2,2},{3,1,1},{4,2,2}};
					try {
						this.reader.a("/reader/antenna/txRxMap", txRxMap);
						this.reader.a("/reader/antenna/portSwitchGpos", new int[] { 2 });
					} catch (com.zenmelio.ReaderException e1) {
						// `reader` is released with `f()` before the exception is rethrown to the
						// outer catch, which translates it.
						this.reader.f();
						throw e1;
					}
				}
				else if (antLayout == AntennaLayout.M5E_NA7_THREEANTS) {
					int[][] txRxMap = {{1,2,2},{2,1,1},{3,1,1}};
					try {
						this.reader.a("/reader/antenna/txRxMap", txRxMap);
						this.reader.a("/reader/antenna/portSwitchGpos", new int[] { 1 });
					} catch (com.zenmelio.ReaderException e1) {
						this.reader.f();
						throw e1;
					}
				}
				else if (antLayout == AntennaLayout.M5E_NA7_TWOANTS) {
					// The two-antenna layout sets only txRxMap and sends no portSwitchGpos.
					int[][] txRxMap = {{1,1,1},{2,1,1}};
					try {
						this.reader.a("/reader/antenna/txRxMap", txRxMap);
					} catch (com.zenmelio.ReaderException e1) {
						this.reader.f();
						throw e1;
					}
				}
			}
		} catch (com.zenmelio.ReaderException e) {
			
			translateException(e);
		}
	}

	@Override
	protected TagReadRecord[] doReadTags(long count) throws ReaderException {
		TagReadRecord[] tagRecords = null;
		try {
			// Fetches up to count records from `reader` and converts each one with
			// `convertTagRead`.
			r0[] records = reader.a(count);
			tagRecords = new TagReadRecord[records.length];
			for (int i = 0; i < records.length; i++) {
				tagRecords[i] = convertTagRead(records[i]);
			}
			return tagRecords;
		} catch (com.zenmelio.ReaderException e) {
			try {
				translateException(e);
			}
			catch (ReaderException e1)
			{
				// Internal codes 1285 and 257 trigger `resetReader` before the same exception is
				// rethrown; any other code is rethrown without a reset.
				if((e1.GetInternalErrorCode()==1285) || (e1.GetInternalErrorCode()==257))
					resetReader();
				throw e1;
			}	
		}
		// Reached only if `translateException` returns, and then tagRecords is still null because
		// the native call failed before it was assigned.
		return tagRecords;
	}

	/**
	 * Converts each pair with `toNativeAntenna` and sends the whole array in one call; an empty
	 * input sends an empty array.
	 */
	protected void setAntennaPorts(IntFlagPair[] antennaPorts) throws ReaderException {
		int length = antennaPorts.length;
		g0.c_2[] tmrPorts = new g0.c_2[length];
		for (int i = 0; i < length; i++) {
			tmrPorts[i] = toNativeAntenna(antennaPorts[i]);
		}

		try {
			this.reader.a(tmrPorts);
		} catch (com.zenmelio.ReaderException e) {
			translateException(e);
		}
	}

	/**
	 * Appends to the tagListeners collection inherited from RfidReaderBase, with no null or
	 * duplicate check here.
	 */
	@Override
	public void addTagListener(TagBatchListener listener) {

		tagListeners.add(listener);
	}

}
