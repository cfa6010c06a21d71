package com.honeywell.rfidservice.utils;

import com.norrilin.HexUtil;
import com.norrilin.ReaderException;

/**
 * Byte and hex helpers. The _v3 forms write upper-case hex, bytes2HexStr lower-case; the boolean
 * argument of the number conversions selects big-endian order.
 */
public class ByteUtils {

    public static String bytes2HexStr(byte[] data) {
        return HexUtil.bytesToHex(data).toLowerCase();
    }

    /**
     * Null for null.
     */
    public static String bytes2HexStr_v3(byte[] data) {
        return HexUtil.encodeHex(data);
    }

    public static String bytes2HexStr_v3(Byte[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = data[i];
        }
        return bytes2HexStr_v3(bytes);
    }

    public static String bytes2HexStr_v3(byte[] data, String separator) {
        return bytes2HexStr_v3(data, 0, data.length, separator);
    }

    /**
     * A null separator joins the bytes without one.
     */
    public static String bytes2HexStr_v3(byte[] data, int offset, int length, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (i > offset && separator != null) {
                sb.append(separator);
            }
            sb.append(HexUtil.byteToHex(data[i]));
        }
        return sb.toString();
    }

    /**
     * Throws IllegalArgumentException for text that is not hex.
     */
    public static byte[] hexStr2Bytes(String hex) {
        try {
            return HexUtil.hexToBytes(hex);
        } catch (ReaderException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static short bytes2Short(byte[] data, boolean bigEndian) {
        return bytes2Short(data, 0, bigEndian);
    }

    public static short bytes2Short(byte[] data, int offset, boolean bigEndian) {
        int hi = data[bigEndian ? offset : offset + 1] & 0xff;
        int lo = data[bigEndian ? offset + 1 : offset] & 0xff;
        return (short) (hi << 8 | lo);
    }

    public static int byte2int(byte[] data, int offset, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | (data[offset + (bigEndian ? i : 3 - i)] & 0xff);
        }
        return value;
    }

    public static byte[] short2byte(short value, boolean bigEndian) {
        byte[] bytes = HexUtil.shortToBytes(value);
        return bigEndian ? bytes : new byte[]{bytes[1], bytes[0]};
    }

    public static byte[] int2byte(int value, boolean bigEndian) {
        byte[] bytes = HexUtil.intToBytes(value);
        return bigEndian ? bytes : new byte[]{bytes[3], bytes[2], bytes[1], bytes[0]};
    }

    /**
     * Compares two pieces of one memory, a starting at byte address aAddr and b at bAddr, where
     * they overlap: 0 when the overlap agrees or there is none, else the sign of the first
     * difference, a against b.
     */
    public static int bytesCompare_2(byte[] a, int aAddr, byte[] b, int bAddr) {
        int start = Math.max(aAddr, bAddr);
        int end = Math.min(aAddr + a.length, bAddr + b.length);
        for (int i = start; i < end; i++) {
            int diff = (a[i - aAddr] & 0xff) - (b[i - bAddr] & 0xff);
            if (diff != 0) {
                return diff < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Whether b agrees with a where they overlap, a laid at byte address aAddr and b at bAddr; with
     * relative, b's address counts from a's start instead. With whole, b must also lie wholly
     * within a.
     */
    public static boolean bytesEqualsTo(byte[] a, int aAddr, byte[] b, int bAddr, boolean relative, boolean whole) {
        if (relative) {
            bAddr += aAddr;
        }
        if (whole && (bAddr < aAddr || bAddr + b.length > aAddr + a.length)) {
            return false;
        }
        return bytesCompare_2(a, aAddr, b, bAddr) == 0;
    }
}
