package com.uhf.api.cls;

/**
 * Stand-in for the reader module vendor API (a native library that no registry serves). It holds
 * only the members that the project calls: the module's error codes, regions, parameters, lock
 * codes and tag reports, and the calls on the serial module. It answers as a module that is not
 * there: connecting and updating fail with an I/O error, and every other call reports an invalid
 * reader handle.
 */
public class Reader {
    public enum p_2 {
        MT_OK_ERR,
        MT_IO_ERR,
        MT_INTERNAL_DEV_ERR,
        MT_CMD_FAILED_ERR,
        MT_CMD_NO_TAG_ERR,
        MT_M5E_FATAL_ERR,
        MT_OP_NOT_SUPPORTED,
        MT_INVALID_PARA,
        MT_INVALID_READER_HANDLE,
        MT_HARDWARE_ALERT_ERR_BY_HIGN_RETURN_LOSS,
        MT_HARDWARE_ALERT_ERR_BY_TOO_MANY_RESET,
        MT_HARDWARE_ALERT_ERR_BY_NO_ANTENNAS,
        MT_HARDWARE_ALERT_ERR_BY_HIGH_TEMPERATURE,
        MT_HARDWARE_ALERT_ERR_BY_READER_DOWN,
        MT_HARDWARE_ALERT_ERR_BY_UNKNOWN_ERR,
        M6E_INIT_FAILED,
        MT_OP_EXECING,
        MT_UNKNOWN_READER_TYPE,
        MT_OP_INVALID,
        MT_HARDWARE_ALERT_BY_FAILED_RESET_MODLUE,
        MT_MAX_ERR_NUM,
        MT_MAX_INT_NUM,
        MT_TEST_DEV_FAULT_1,
        MT_TEST_DEV_FAULT_2,
        MT_TEST_DEV_FAULT_3,
        MT_TEST_DEV_FAULT_4,
        MT_TEST_DEV_FAULT_5,
        MT_UPDFWFROMSP_OPENFILE_FAILED,
        MT_UPDFWFROMSP_FILE_FORMAT_ERR,
        MT_JNI_INVALID_PARA,
        MT_OTHER_ERR
    }

    // Members of the module's tag and region API that the project calls.
    public enum ReaderRegion {
        RG_NONE, RG_NA, RG_EU3, RG_PRC, RG_KR, RG_OPEN
    }

    /**
     * One tag report of the module; embeddedDataLen counts the valid bytes of embeddedData.
     */
    public class TAGINFO {
        public byte[] epcId;
        public int antennaId;
        public int readCount;
        public int rssi;
        public int frequency;
        public long timeStamp;
        public byte[] embeddedData;
        public short embeddedDataLen;
        public byte[] pc;
    }

    /**
     * The module parameters that get (a) and set (b) take.
     */
    public enum n_2 {
        MTR_PARAM_FREQUENCY_HOPTABLE,
        MTR_PARAM_RF_ANTPOWER,
        MTR_PARAM_READER_VERSION,
        MTR_PARAM_POTL_GEN2_TAGENCODING,
        MTR_PARAM_FREQUENCY_REGION,
        MTR_PARAM_POTL_GEN2_SESSION,
        MTR_PARAM_RF_TEMPERATURE,
        MTR_PARAM_POTL_GEN2_Q,
        MTR_PARAM_POTL_GEN2_TARGET,
        MTR_PARAM_TAG_EMBEDEDDATA,
        MTR_PARAM_TAG_FILTER
    }

    /**
     * What a lock applies to.
     */
    public enum l_2 {
        LOCK_OBJECT_KILL_PASSWORD,
        LOCK_OBJECT_ACCESS_PASSWD,
        LOCK_OBJECT_BANK1,
        LOCK_OBJECT_BANK2,
        LOCK_OBJECT_BANK3;

        public int value() {
            return 1 << ordinal();
        }
    }

    /**
     * How a lock applies.
     */
    public enum m_2 {
        KILL_PASSWORD_UNLOCK,
        KILL_PASSWORD_LOCK,
        KILL_PASSWORD_PERM_LOCK,
        ACCESS_PASSWD_UNLOCK,
        ACCESS_PASSWD_LOCK,
        ACCESS_PASSWD_PERM_LOCK,
        BANK1_UNLOCK,
        BANK1_LOCK,
        BANK1_PERM_LOCK,
        BANK2_UNLOCK,
        BANK2_LOCK,
        BANK2_PERM_LOCK,
        BANK3_UNLOCK,
        BANK3_LOCK,
        BANK3_PERM_LOCK;

        public int value() {
            return ordinal();
        }
    }

    /**
     * The hop table: b frequencies in a.
     */
    public class i_2 {
        public int[] a;
        public int b;
    }

    /**
     * Antenna powers: a entries in b.
     */
    public class c_2 {
        public int a;
        public b_2[] b = new b_2[16];
    }

    /**
     * One antenna's power: antenna a, read power b, write power c.
     */
    public class b_2 {
        public int a;
        public short b;
        public short c;
    }

    /**
     * Versions: hardware a, software b.
     */
    public class q_2 {
        public String a;
        public String b;
    }

    /**
     * Data read with each tag: bank a, word address b, byte count c, access password d.
     */
    public class g_2 {
        public int a;
        public int b;
        public int c;
        public byte[] d;
    }

    /**
     * Tag filter: bank a, bit address b, bit length c, data d.
     */
    public class u_2 {
        public int a;
        public int b;
        public int c;
        public byte[] d;
    }

    public p_2 connect(String port, int antennas) {
        return p_2.MT_IO_ERR;
    }

    public static p_2 updateFirmware(String port, String file) {
        return p_2.MT_IO_ERR;
    }

    /** Gets a parameter. */
    public p_2 a(n_2 param, Object value) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** Sets a parameter. */
    public p_2 b(n_2 param, Object value) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** Starts reading on the antennas with the given option. */
    public p_2 a(int[] antennas, int antennaCount, int option) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** Reads for timeout ms; tagCount[0] gets the number of tags. */
    public p_2 a(int[] antennas, int antennaCount, short timeout, int[] tagCount) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** The number of tags waiting in a running read. */
    public p_2 a(int[] tagCount) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** The next tag of a running read. */
    public p_2 a(TAGINFO tag) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** The next tag of a timed read. */
    public p_2 b(TAGINFO tag) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    public p_2 a(int antenna, byte lockObjects, short lockActions, byte[] password, short timeout) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** Reads words of a bank into data. */
    public p_2 a(int antenna, char bank, int address, int words, byte[] data, byte[] password, short timeout) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** Writes length bytes of data to a bank. */
    public p_2 a(int antenna, char bank, int address, byte[] data, int length, byte[] password, short timeout) {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** Stops reading. */
    public p_2 b() {
        return p_2.MT_INVALID_READER_HANDLE;
    }

    /** Closes the module. */
    public void c() {
    }

    public static String bytesToHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
