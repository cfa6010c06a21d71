/*
 * Builds the byte arrays sent to the reader as commands. Most share one layout: byte 0 is 64, byte
 * 1 a command code, byte 2 zero, byte 3 the count of payload bytes that follow byte 4, and byte 4
 * the checksum of that payload, so commands without a payload are five zero-checksum bytes. The
 * download command does not use this layout.
 */
package scanner;

import com.peltanex.util.ByteUtil;

public class CommandFrames {

    // Sum of the given bytes, truncated to one byte.
    private static byte checksum(byte[] frame, int from, int len) {
        int sum = 0;
        for (int i = from; i < from + len; i++) {
            // Bytes add as signed values, but keeping the low eight bits gives the unsigned
            // result: 0x80 and 0x90 sum to -240, whose low byte 0x10 matches 272 (0x110)
            // truncated.
            sum += frame[i];
        }
        return (byte) (sum & 0xff);
    }

    public static byte[] getFotaUpdateCommand(){
        byte[] cSettingsFotaUpdateMODE = ByteUtil.hexStr2bytes("4020000000");
        logging.Logger.debug("TAG", "getFotaUpdate   ");
        return cSettingsFotaUpdateMODE;}



    /**
     * The checksum reads bytes 5 and 6 before they are assigned, while both are still zero, so
     * byte 4 is 0.
     */
    public static byte[] getCommand11(){byte[] cSettingsMODE = new byte[7]; cSettingsMODE[0] = 64;  cSettingsMODE[1] = 11; cSettingsMODE[2] = 0; cSettingsMODE[3] = 2; cSettingsMODE[4] = checksum(cSettingsMODE, 5, 2); cSettingsMODE[5] = 0;cSettingsMODE[6] = 0;return cSettingsMODE;}

    public static byte[] buildThreeByteCommand(byte byte5, byte byte6, byte byte7){
        byte[] cSettings = new byte[8];
        // Checksum over the three payload bytes, e.g. 1, 6 and 30 give 37.
        cSettings[0] = 64;  cSettings[1] = 5; cSettings[2] = 0; cSettings[3] = 3; cSettings[4] = checksum(new byte[]{byte5, byte6, byte7}, 0, 3); cSettings[5] = byte5; cSettings[6] = byte6; cSettings[7] = byte7;
        return cSettings;

    }
    public static byte[] getCommand8(){byte[] cSettingscommand8 = new byte[]{64, 8, 0, 0, 0};return cSettingscommand8;}

    public static byte[] getCommand7(){byte[] cSettingscommand7 = new byte[]{64, 7, 0, 0, 0};return cSettingscommand7;}
    public static byte[] getCommand17(){byte[] cSettingscommand17 = new byte[]{64, 17, 0, 0, 0};
    return cSettingscommand17;}
    public static byte[] getCommand24(){byte[] cSettingscommand24 = new byte[]{64, 24, 0, 0, 0};return cSettingscommand24;}

    public static byte[] getCommand10(){byte[] cSettingscommand10 = new byte[]{64, 10, 0, 0, 0};return cSettingscommand10;}



    public static byte[] getFotaUpdateDownloadCommand(){
        logging.Logger.debug("TAG", "getFotaUpdateDownload");
        // Starts with 0x16 and ends with carriage return 0x0d, with no code, length or checksum
        // header.
        byte[] cSettingsFotaUpdate = {0x16, 'N', ',', 'N', 'E', 'W', 'A', 'P', 'P', 0x0d};
        return cSettingsFotaUpdate;

    }

    public static byte[] getCommand4(){byte[] cSettingscommand4 = new byte[]{64, 4, 0, 0, 0};return cSettingscommand4;}

    public static byte[] buildFlagCommand(boolean flag){
        byte[] cSettings = new byte[7];

        // Byte 5 is 1 and byte 6 the flag, both set before the checksum, which is therefore 2 for
        // true and 1 for false.
        cSettings[0] = 64;  cSettings[1] = 11; cSettings[2] = 0; cSettings[3] = 2; cSettings[5] = 1; cSettings[6] = flag?(byte)1:(byte)0; cSettings[4] = checksum(cSettings, 5, 2);

        return cSettings;
    }

    public static byte[] buildValueCommand(int val){
        byte[] cSettings = new byte[6];
        // val keeps only its low byte, so 300 is sent as 44; with one payload byte the checksum
        // equals it.
        cSettings[0] = 64;  cSettings[1] = 9; cSettings[2] = 0; cSettings[3] = 1; cSettings[5] = (byte)val; cSettings[4] = checksum(cSettings, 5, 1);

        return cSettings;
    }

}
