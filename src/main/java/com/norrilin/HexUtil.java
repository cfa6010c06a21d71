/*
 * Static helpers converting between bytes, shorts, ints and uppercase hexadecimal text, all in
 * big-endian order (most significant byte first). The encoders write two digits per byte,
 * hexToBytes parses them back and reports bad input as ReaderErrorInfoException, and
 * enumFromOrdinal turns a number back into an enum constant.
 */
package com.norrilin;

import java.util.ArrayList;
import java.util.List;

public class HexUtil {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static final String bytesToHex(byte[] result) {
		StringBuffer buf = new StringBuffer(result.length);
		for (int i = 0; i < result.length; ++i) {
			// Masking to 0..255 stops negative bytes being sign-extended, and single digits get a
			// leading zero; {0x0A, (byte)0xFF} gives "0AFF".
			String hex = Integer.toHexString(0x00FF & result[i]);
			if (hex.length() < 2)
				buf.append(0);
			buf.append(hex.toUpperCase());
		}
		return buf.toString();
	}

	public static String encodeHex(byte[] data) {
		if (data == null)
			return null;
		char[] chars = new char[data.length << 1];

		int j = 0;
		for (int i = 0; i < data.length; i++) {
			// The high nibble is taken after masking to avoid sign extension, the low nibble by
			// masking alone; byte 0xAB gives 'A' then 'B'. Null input returns null.
			chars[j++] = HEX_DIGITS[(0xFF & data[i]) >>> 4];
			chars[j++] = HEX_DIGITS[0x0F & data[i]];
		}
		return new String(chars);
	}

	public static final String shortsToHex(short[] EPC) {
		byte[] bytes = new byte[(EPC.length * 2)];
		for (int i = 0; i < EPC.length; ++i) {
			// Each short splits into its high then low byte, so {0x1234} becomes "1234".
			bytes[i * 2] = (byte) (EPC[i] >> 8);
			bytes[i * 2 + 1] = (byte) (EPC[i] & 0xFF);
		}
		return bytesToHex(bytes);
	}

	public static byte[] intToBytes(int num) {
		byte[] temp = new byte[4];
		// 0x01020304 gives {1, 2, 3, 4}; the arithmetic shift can fill upper bits, but the byte
		// cast keeps only the low eight.
		temp[0] = (byte) ((num & 0xff000000) >> 24);
		temp[1] = (byte) ((num & 0x00ff0000) >> 16);
		temp[2] = (byte) ((num & 0x0000ff00) >> 8);
		temp[3] = (byte) (num & 0x000000ff);
		return temp;
	}

	public static byte[] hexToBytes(String AccessPassword) throws ReaderException {
		int n = 0;
		if (AccessPassword.length() % 2 == 0)
			n = AccessPassword.length() / 2;
		else
			n = AccessPassword.length() / 2 + 1;

		byte[] accessBytes = new byte[n];
		// odd-length input is padded with a trailing zero nibble
		if (AccessPassword.length() % 2 != 0) {
			AccessPassword = AccessPassword + "0";
		}
		// Each byte comes from one two-character slice; "ABC" becomes "ABC0" and yields {0xAB,
		// 0xC0}. Any parse failure is reported as PARAMS_EORROR.
		for (int dd = 0; dd < n; dd++) {
			try {
				accessBytes[dd] = (byte) (Integer.parseInt(AccessPassword.substring(dd * 2, dd * 2 + 2), 16));
			} catch (Exception e) {
				throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "Data Format error");
			}
		}
		return accessBytes;

	}

	public static short readShort(byte[] bts, int off) throws ReaderException {
		// Combines bts[off] as the high byte with bts[off + 1] as the low byte; {0x12, 0x34} at
		// offset 0 gives 0x1234.
		return (short) ((0xFF & bts[off]) << 8 | (0xFF & bts[off + 1]));

	}

	public static final String byteToHex(byte ch) {
		StringBuffer buf = new StringBuffer(1);
		String hex = Integer.toHexString(0xFF & ch);
		if (hex.length() < 2) {
			buf.append(0);
		}

		buf.append(hex.toUpperCase());
		return buf.toString();
	}

	public static byte[] shortToBytes(short num) {
		byte[] temp = new byte[2];
		temp[0] = (byte) ((num & 0xff00) >> 8);
		temp[1] = (byte) (num & 0x00ff);
		return temp;
	}

	public static List<Byte> intToByteList(int num) {
		List<Byte> temp = new ArrayList<Byte>();
		temp.add((byte) ((num & 0xff000000) >> 24));
		temp.add((byte) ((num & 0x00ff0000) >> 16));
		temp.add((byte) ((num & 0x0000ff00) >> 8));
		temp.add((byte) (num & 0x000000ff));
		return temp;
	}

	/**
	 * Linear scan for the constant whose ordinal matches; with Protocol.values(), ordinal 2 finds
	 * nothing and throws ReaderErrorInfoException.
	 */
	public static <T extends Enum<T>> T enumFromOrdinal(T[] values, int ordinal) throws ReaderErrorInfoException {
		for (int i = 0; i < values.length; i++) {
			if (values[i].ordinal() == ordinal)
				return values[i];
		}
		throw new ReaderErrorInfoException(ReaderException.ERROR.PARAMS_EORROR, "Error Data");

	}

}
