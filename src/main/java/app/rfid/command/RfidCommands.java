/*
 * Holds the BLE UUIDs of the reader's services and characteristics, plus static helpers that build
 * command payloads, wrap a payload in a checksummed frame and format bytes for logs. A caller
 * builds a payload with one of the build...Command methods and passes it to buildFrame.
 * buildDataFrame instead pads up to 32 bytes behind a 0x02 marker. The fields are public, static
 * and not final, so any caller can reassign them.
 */
package app.rfid.command;

import com.honeywell.rfidservice.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import logging.Logger;

/**
 * RFID Commands helper class
 */
public class RfidCommands {

    public static UUID serviceUuidA = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40016e0edc24");
    public static UUID serviceUuidB = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40026e0edc24");
    public static UUID serviceUuidC = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40036e0edc24");
    public static UUID serviceUuidD = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40046e0edc24");
    public static UUID serviceUuidE = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40066e0edc24");
    public static UUID serviceUuidF = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40076e0edc24");
    public static UUID serviceUuidG = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40096e0edc24");
    public static UUID serviceUuidH = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40086e0edc24");
    public static UUID serviceUuidI = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40096e0edc24");
    public static UUID serviceUuidJ = UUID.fromString("e093f3b5-00a3-a9e5-9eca-400a6e0edc24");

    public static UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static UUID hardwareRevision = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static UUID firmwareRevision = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static UUID softwareRevision = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    public static UUID batteryService = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static UUID batteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Mutable list of the characteristics read as device info. Besides the standard revision and
     * battery UUIDs, it holds F, G and J.
     */
    public static List<UUID> deviceInfoCharacteristics = new ArrayList<UUID>(Arrays.asList(
            firmwareRevision,
            hardwareRevision,
            serviceUuidF,
            serviceUuidG,
            serviceUuidJ,
            batteryLevel,
            softwareRevision));

    public static List<UUID> pairedCharacteristics = new ArrayList<UUID>(Arrays.asList(
            serviceUuidH,
            serviceUuidE
           ));

    /**
     * The handle's own service (D) and, in it, the characteristic that takes its command frames
     * and gives back the reply to the last one (I, the same UUID as G, which is read as device
     * info). The pair (H, E) notifies: H the trigger button, E what is dropped.
     */
    public static UUID HANDSHAKE_TARGET = serviceUuidD;
    public static UUID HANDSHAKE_OPTION = serviceUuidI;
    public static UUID buttonCharacteristicUuid = serviceUuidH;
    public static UUID ignoredCharacteristicUuid = serviceUuidE;

    /**
     * The frame is 0xAA, then the payload length minus one, then the payload, then a checksum over
     * every byte before it. For example, payload {0x05} gives {AA, 00, 05, AF}, because
     * 0xAA+0x00+0x05 = 0xAF. An empty payload puts 0xFF in the length byte.
     */
    public static byte[] buildFrame(byte[] source) {
        byte[] result = new byte[source.length + 3];
        result[0] = (byte) 0xAA;
        result[1] = (byte) ((source.length - 1) & 0xff);
        for (int i = 2; i < source.length + 2; i++) {
            result[i] = source[i - 2];
        }
        int len = result.length;
        // checksum's loop is inclusive, so start 0 with length len-2 covers indices 0..len-2,
        // which is every byte except the slot being filled.
        result[len - 1] = checksum(result, 0, result.length - 2);
        return result;
    }

    public static byte[] buildStatusCommand() {
        return new byte[]{0x05};
    }

    /**
     * Builds the same two bytes as buildLevelCommand. Likewise, buildStatusCommand and
     * buildInfoCommand both give {0x05}.
     */
    public static byte[] buildSettingCommand(byte level) {
        return new byte[]{(byte)0x04, level};
    }

    public static byte[] buildLevelCommand(byte level) {
        return new byte [] {(byte)0x04, level};
    }

    public static byte[] buildModeCommand(byte mode) {
        return new byte[]{(byte) 0xF0, mode};
    }

    public static byte[] buildInfoCommand() {
        return new byte[]{(byte) 0x05};
    }

    public static byte[] buildPowerCommand() {
        return new byte[]{(byte) 0x03};
    }

    private static String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    /**
     * Each byte becomes two lowercase hex digits and a space, so {0x0A, 0xAB} gives "0a ab " with
     * a trailing space. Values below 0x10 get a literal leading zero.
     */
    public static String toHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            if ((buffer[i] & 0xff) < 0x10)
                sb.append("0");
            else
                sb.append(hexDigits[(buffer[i] & 0xff) >> 4]);
            sb.append(hexDigits[buffer[i] & 0xf]);
            sb.append(" ");
        }
        return sb.toString();
    }

    public static byte[] buildDataFrame(byte[] bytes) {
        // Payloads over 32 bytes give null. Shorter ones are zero-padded, so the result is always
        // 33 bytes.
        if(bytes.length > 32) return null;

        byte[] result = new byte[32 + 1];
        result[0] = 0x02;
        System.arraycopy(bytes, 0, result, 1, bytes.length);
        return result;
    }
    /**
     * Sums length+1 bytes, from start through start+length inclusive, as signed bytes, and keeps
     * the low eight bits. That equals the unsigned sum modulo 256.
     */
    public static byte checksum(byte[] buffer, int start, int length) {
        int checksum = 0;
        for (int i = start; i <= start + length; i++)
            checksum += buffer[i];
        return (byte) (checksum & 0xff);
    }

    // Both levels are clamped to the range 1..10
    public static byte[] buildPowerLevelCommand(byte sequence, byte level1, byte level2) {
        byte[] result = new byte[4];
        result[0] = 0x00;
        result[1] = sequence;
        // Levels are compared unsigned, so a negative byte such as -1 reads as 255 and clamps to
        // 10, while 0 clamps to 1.
        if ((level1 & 0xff) > 10) {
            result[2] = 10;
        } else if((level1 & 0xff) < 1) {
            result[2] = 1;
        } else {
            result[2] = level1;
        }

        if ((level2 & 0xff) > 10) {
            result[3] = 10;
        } else if((level2 & 0xff) < 1) {
            result[3] = 1;
        } else {
            result[3] = level2;
        }
        return result;
    }

    public static byte[] buildAntennaCommand(byte mode) {
        return new byte[]{(byte) 0x01, mode};
    }

    public static byte[] buildResetCommand() {
        return new byte[]{(byte) 0x40, (byte) 0x18, 0x00, 0x00, 0x00};
    }


    /**
     * Logs the hex form at debug under the acmeRfid tag, prefixed by format. Null data is skipped
     * without logging.
     */
    public static void logBytes(byte[] data, String format) {
        if(data == null) return;
        String str = ByteUtils.bytes2HexStr_v3(data);
        Logger.debug("acmeRfid", format + str);
    }

    /**
     * Logs at info and returns the hex string. Null gives an empty string and logs nothing.
     */
    public static String logAndHexString(Byte[] bytes, String format) {
        if(bytes == null) return "";
        String str = ByteUtils.bytes2HexStr_v3(bytes);
        Logger.info("acmeRfid", format + str);
        return str;
    }

    public static String bytesToString(Byte[] bytes) {
        byte[] data = new byte[bytes.length];
        for(int i = 0; i < data.length; i++)
            data[i] = bytes[i];
        StringBuffer sb = new StringBuffer();
        char[] chars = new char[bytes.length];
        for(int i = 0; i < bytes.length; i++) {
            chars[i] = (char)data[i];
        }
        sb.append(chars);
        return sb.toString();
    }
}
