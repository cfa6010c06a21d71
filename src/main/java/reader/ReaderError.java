/*
 * Maps Reader.p_2 status values to named constants, each with a readable message. errorOf turns a
 * raw status back into a constant by scanning every constant in declaration order. description()
 * returns a constant's message, and error() returns the raw value it was built from, so callers
 * can move between the two forms.
 */
package reader;

import com.uhf.api.cls.Reader;

/**
 * Reader error codes
 */
public enum ReaderError {
    ERR_OK_ERR(Reader.p_2.MT_OK_ERR, "Success"),
    ERR_IO_ERR(Reader.p_2.MT_IO_ERR, "IO error"),
    ERR_INTERNAL_DEV_ERR(Reader.p_2.MT_INTERNAL_DEV_ERR, "Internal error"),
    ERR_CMD_FAILED(Reader.p_2.MT_CMD_FAILED_ERR, "Command failed"),
    ERR_CMD_NO_TAG(Reader.p_2.MT_CMD_NO_TAG_ERR, "No tag found"),
    ERR_M5E_FATAL(Reader.p_2.MT_M5E_FATAL_ERR, "Fatal error"),
    ERR_OP_NOT_SUPPORTED(Reader.p_2.MT_OP_NOT_SUPPORTED, "Operation not supported"),
    ERR_INVALID_PARAM(Reader.p_2.MT_INVALID_PARA, "Invalid parameters"),
    ERR_INVALID_READER_HANDLE(Reader.p_2.MT_INVALID_READER_HANDLE, "Invalid reader handle"),
    ERR_HW_HIGH_RETURN_LOSS(Reader.p_2.MT_HARDWARE_ALERT_ERR_BY_HIGN_RETURN_LOSS,
            "Excessive reflection or abnormal RF output"),
    ERR_HW_TOO_MANY_RESET(Reader.p_2.MT_HARDWARE_ALERT_ERR_BY_TOO_MANY_RESET,
            "Reset too often"),
    ERR_HW_NO_ANTENNAS(Reader.p_2.MT_HARDWARE_ALERT_ERR_BY_NO_ANTENNAS, "Antenna not set"),
    ERR_HW_HIGH_TEMPERATURE(Reader.p_2.MT_HARDWARE_ALERT_ERR_BY_HIGH_TEMPERATURE,
            "Temperature too high"),
    ERR_HW_READER_DOWN(Reader.p_2.MT_HARDWARE_ALERT_ERR_BY_READER_DOWN, "Reader is down"),
    ERR_HW_UNKNOWN_ERR(Reader.p_2.MT_HARDWARE_ALERT_ERR_BY_UNKNOWN_ERR, "Unknown hardware error"),
    ERR_M6E_INIT_FAILED(Reader.p_2.M6E_INIT_FAILED, "Failure of initialization"),
    ERR_OP_EXECUTING(Reader.p_2.MT_OP_EXECING, "Operation has already been processing"),
    ERR_UNKNOWN_READER_TYPE(Reader.p_2.MT_UNKNOWN_READER_TYPE, "Unknown reader type"),
    ERR_OP_INVALID(Reader.p_2.MT_OP_INVALID, "Invalid operation"),
    ERR_HW_FAILED_RESET_MODULE(Reader.p_2.MT_HARDWARE_ALERT_BY_FAILED_RESET_MODLUE,
            "Failed to reset module"),
    /**
     * ERR_MAX_ERR_NUM and ERR_MAX_INT_NUM share the message "Unknown error", so description()
     * alone cannot tell them apart; compare error() or the constant itself.
     */
    ERR_MAX_ERR_NUM(Reader.p_2.MT_MAX_ERR_NUM, "Unknown error"),
    ERR_MAX_INT_NUM(Reader.p_2.MT_MAX_INT_NUM, "Unknown error"),
    /**
     * The five test-fault constants all carry the same message; only their Reader.p_2 values
     * differ.
     */
    ERR_TEST_DEV_FAULT_1(Reader.p_2.MT_TEST_DEV_FAULT_1, "Detect module error"),
    ERR_TEST_DEV_FAULT_2(Reader.p_2.MT_TEST_DEV_FAULT_2, "Detect module error"),
    ERR_TEST_DEV_FAULT_3(Reader.p_2.MT_TEST_DEV_FAULT_3, "Detect module error"),
    ERR_TEST_DEV_FAULT_4(Reader.p_2.MT_TEST_DEV_FAULT_4, "Detect module error"),
    ERR_TEST_DEV_FAULT_5(Reader.p_2.MT_TEST_DEV_FAULT_5, "Detect module error"),
    ERR_UPDATE_OPEN_FILE_FAILED(Reader.p_2.MT_UPDFWFROMSP_OPENFILE_FAILED,
            "Failed to open update file"),
    ERR_UPDATE_FILE_FORMAT_ERR(Reader.p_2.MT_UPDFWFROMSP_FILE_FORMAT_ERR,
            "Error of format of update file"),
    ERR_JNI_INVALID_PARAM(Reader.p_2.MT_JNI_INVALID_PARA, "Invalid JNI parameters"),
    /**
     * errorOf also returns ERR_OTHER_ERR for any value that no constant holds, so getting
     * ERR_OTHER_ERR does not prove the input was MT_OTHER_ERR.
     */
    ERR_OTHER_ERR(Reader.p_2.MT_OTHER_ERR, "Other error");


    /**
     * This is the raw status the constant stands for; it is fixed at construction and handed back
     * by error().
     */
    private final Reader.p_2 mError;
    private final String mDescription;

    ReaderError(Reader.p_2 error, String description) {
        mError = error;
        mDescription = description;
    }

    /**
     * The scan compares with ==, so it matches by reference. Because it runs in declaration order,
     * if two constants held the same value the earlier one would win. Each call walks a fresh
     * array from values(), one pass over all constants.
     */
    public static ReaderError errorOf(final Reader.p_2 error) {
        for (ReaderError e : values()) {
            if (e.mError == error) {
                return e;
            }
        }

        // Default
        return ERR_OTHER_ERR;
    }

    public String description() {
        return mDescription;
    }
    public Reader.p_2 error() {
        return mError;
    }
}
