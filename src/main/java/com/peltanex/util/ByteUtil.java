package com.peltanex.util;

import com.honeywell.rfidservice.utils.ByteUtils;
import com.norrilin.HexUtil;

/**
 * Hex text of the menu-command channel: upper-case, two digits a byte, no separator.
 */
public class ByteUtil {

    public static String bytes2HexStr(byte[] data) {
        return HexUtil.bytesToHex(data);
    }

    public static String byte2Hex(byte data) {
        return HexUtil.byteToHex(data);
    }

    public static byte[] hexStr2bytes(String hex) {
        return ByteUtils.hexStr2Bytes(hex);
    }
}
