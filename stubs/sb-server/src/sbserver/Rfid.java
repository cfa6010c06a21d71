/*
 * Stand-in for the ERP ("SB") back-end server, which cannot be had, so that the app can be run and
 * tested. RFID receipt scan sessions: join, receipt lines, and EPC read batches, each SGTIN-96 EPC
 * decoded to a GTIN and counted against the session's lines.
 */
package sbserver;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sbserver.Data.RfidLine;
import sbserver.Data.RfidSession;
import sbserver.Data.Sku;
import sbserver.Data.Tenant;
import sbserver.SbServer.Caller;

final class Rfid {
	/** Company prefix bits per SGTIN-96 partition value 0..6; the prefix has 12 - partition digits. */
	private static final int[] PREFIX_BITS = { 40, 37, 34, 30, 27, 24, 20 };

	/** Joins the device to an open session that has room. */
	Object join(Caller c, String sessionId) {
		RfidSession s = session(c, sessionId);
		if (!s.devices.contains(c.deviceId) && s.maxDevices > 0 && s.devices.size() >= s.maxDevices)
			throw new Wire.Failure(409, "RFID_SCAN_SESSION_FULL", "Session has " + s.maxDevices + " devices already");
		s.devices.add(c.deviceId);
		int[] n = classify(c.tenant, s);
		return Wire.obj("id", s.id, "sourceType", s.sourceType, "sourceNumber", s.sourceNumber, "sourceName",
				s.sourceName, "warehouseName", c.tenant.warehouse(s.warehouseId).name, "readSetId", s.readSetId,
				"uniqueCount", s.epcs.size(), "onReceiptCount", n[0], "offReceiptCount", n[1], "unknownCount", n[2]);
	}

	/** The receipt lines with the EPCs counted so far for each. */
	Object lines(Caller c, String sessionId) {
		Tenant t = c.tenant;
		RfidSession s = session(c, sessionId);
		Map<String, Integer> perSku = skuCounts(t, s);
		List<Object> lines = new ArrayList<Object>();
		for (RfidLine l : s.lines) {
			Sku sku = t.sku(l.skuId);
			lines.add(Wire.obj("skuId", sku.id, "skuNumber", sku.skuNumber, "productName", sku.productName,
					"productColorName", sku.colorName, "sizeName", sku.sizeName, "barcode", sku.barcode, "epcCount",
					perSku.get(sku.id), "quantityToReceive", Wire.plain(l.quantityToReceive)));
		}
		return Wire.obj("id", s.id, "warehouseId", s.warehouseId, "readSetId", s.readSetId, "linesVersion",
				s.linesVersion, "lines", lines);
	}

	/**
	 * Adds a batch of EPCs to the current read set and answers the cumulative counts. A batch
	 * for an older read set is not taken; the answer names the current one, so the client re-sends.
	 */
	Object epcBatch(Caller c, String sessionId, JsonObject body) {
		Tenant t = c.tenant;
		RfidSession s = session(c, sessionId);
		int malformed = 0;
		if (s.readSetId.equals(Wire.str(body, "readSetId"))) {
			List<String> epcs = Wire.strings(body, "epcs");
			for (String raw : epcs == null ? List.<String>of() : epcs) {
				byte[] epc = canonicalEpc(raw);
				if (epc == null || gtinOf(epc) == null)
					malformed++;
				else
					s.epcs.add(hex(epc));
			}
		}
		int[] n = classify(t, s);
		return Wire.obj("readSetId", s.readSetId, "uniqueCount", s.epcs.size(), "onReceiptCount", n[0],
				"offReceiptCount", n[1], "unknownCount", n[2], "malformedCount", malformed, "skuCounts",
				skuCounts(t, s), "linesVersion", s.linesVersion);
	}

	/** The caller's session, refused when unknown (404) or ended (409). */
	private static RfidSession session(Caller c, String sessionId) {
		for (RfidSession s : c.tenant.rfidSessions) {
			if (s.id.equalsIgnoreCase(sessionId)) {
				if ("ENDED".equals(s.status))
					throw new Wire.Failure(409, "RFID_SCAN_SESSION_ENDED", "Session has ended");
				return s;
			}
		}
		throw new Wire.Failure(404, "NOT_FOUND", "No scan session " + sessionId);
	}

	/** {on receipt, off receipt, unknown} over the distinct EPCs of the read set. */
	private static int[] classify(Tenant t, RfidSession s) {
		int on = 0, off = 0, unknown = 0;
		for (String epc : s.epcs) {
			Sku sku = skuOf(t, epc);
			if (sku == null)
				unknown++;
			else if (onReceipt(s, sku.id))
				on++;
			else
				off++;
		}
		return new int[] { on, off, unknown };
	}

	/** Distinct EPCs per receipt line SKU, zero included. */
	private static Map<String, Integer> skuCounts(Tenant t, RfidSession s) {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (RfidLine l : s.lines)
			counts.put(l.skuId, 0);
		for (String epc : s.epcs) {
			Sku sku = skuOf(t, epc);
			if (sku != null && counts.containsKey(sku.id))
				counts.put(sku.id, counts.get(sku.id) + 1);
		}
		return counts;
	}

	private static boolean onReceipt(RfidSession s, String skuId) {
		for (RfidLine l : s.lines)
			if (l.skuId.equals(skuId))
				return true;
		return false;
	}

	/** The SKU whose barcode, zero-padded to 14 digits, is the EPC's GTIN. */
	private static Sku skuOf(Tenant t, String epcHex) {
		String gtin = gtinOf(canonicalEpc(epcHex));
		for (Sku sku : t.skus) {
			String digits = sku.barcode == null ? "" : sku.barcode.replaceAll("[^0-9]", "");
			if (!digits.isEmpty() && digits.length() <= 14 && ("00000000000000" + digits).substring(digits.length()).equals(gtin))
				return sku;
		}
		return null;
	}

	/**
	 * The EPC bytes of a read given in hex. A read that starts with a PC word whose length field
	 * fits the rest (with or without the 2 CRC bytes) loses the PC word and CRC; a 12-byte read is
	 * taken as a bare EPC. Null when the text is not hex.
	 */
	static byte[] canonicalEpc(String hexText) {
		String h = hexText == null ? "" : hexText.trim();
		if (h.isEmpty() || h.length() % 2 != 0 || !h.matches("[0-9A-Fa-f]+"))
			return null;
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
		if (b.length == 12 || b.length < 2)
			return b;
		int epcBytes = ((b[0] & 0xFF) >> 3) * 2;
		if (epcBytes <= 0 || (b.length != 2 + epcBytes && b.length != 4 + epcBytes))
			return b;
		byte[] epc = new byte[epcBytes];
		System.arraycopy(b, 2, epc, 0, epcBytes);
		return epc;
	}

	/** GTIN-14 of an SGTIN-96 EPC, or null when it is not one. */
	static String gtinOf(byte[] epc) {
		if (epc == null || epc.length != 12 || (epc[0] & 0xFF) != 0x30)
			return null;
		BigInteger v = new BigInteger(1, epc);
		int partition = v.shiftRight(82).intValue() & 7;
		if (partition > 6)
			return null;
		int prefixBits = PREFIX_BITS[partition], itemBits = 44 - prefixBits;
		int prefixDigits = 12 - partition, itemDigits = 13 - prefixDigits;
		BigInteger field = v.shiftRight(38).and(BigInteger.ONE.shiftLeft(44).subtract(BigInteger.ONE));
		BigInteger prefix = field.shiftRight(itemBits);
		BigInteger item = field.and(BigInteger.ONE.shiftLeft(itemBits).subtract(BigInteger.ONE));
		String p = prefix.toString(), i = item.toString();
		if (p.length() > prefixDigits || i.length() > itemDigits)
			return null;
		p = "0".repeat(prefixDigits - p.length()) + p;
		i = "0".repeat(itemDigits - i.length()) + i;
		// Indicator digit, company prefix, item reference, then the GS1 check digit.
		String body = i.charAt(0) + p + i.substring(1);
		int sum = 0;
		for (int k = 0; k < 13; k++)
			sum += (body.charAt(12 - k) - '0') * (k % 2 == 0 ? 3 : 1);
		return body + (10 - sum % 10) % 10;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}
}
