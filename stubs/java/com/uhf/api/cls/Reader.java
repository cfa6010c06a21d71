package com.uhf.api.cls;

/**
 * Stand-in for the reader module vendor API (a native library that no registry serves). It holds
 * only the members that the project calls: the module's error codes, regions and tag reports.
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

    public static String bytesToHexStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
