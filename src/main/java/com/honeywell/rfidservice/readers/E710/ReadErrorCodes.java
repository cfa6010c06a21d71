/*
 * Lists the status codes of a read result as ErrorCode constants and turns a raw code into its
 * text or its constant by scanning VALUES in order.
 */
package com.honeywell.rfidservice.readers.E710;

public class ReadErrorCodes {
    public static final ErrorCode SUCCESS = new ErrorCode(0x00, "Success");
    public static final ErrorCode ANTENNA_PARAM_ERROR = new ErrorCode(0x01, "Antenna parameters Error");
    public static final ErrorCode SELECT_PARAM_ERROR = new ErrorCode(0x02, "Select parameters Error");
    public static final ErrorCode TID_READ_ERROR = new ErrorCode(0x03, "TID read Error");
    public static final ErrorCode USER_BANK_READ_ERROR = new ErrorCode(0x04, "User bank read Error");
    public static final ErrorCode RESERVED_BANK_READ_ERROR = new ErrorCode(0x05, "Reserved bank read Error");
    public static final ErrorCode OTHER_ERROR = new ErrorCode(0x06, "Other Error");
    /**
     * Its text ends with a colon and a space so that describe can append the unmatched number.
     */
    public static final ErrorCode UNKNOWN_ERROR = new ErrorCode(0xFF, "Unknown error code: ");

    /**
     * describe(0x04) returns "User bank read Error". Because the 0xFF entry is skipped,
     * describe(0x0C) returns "Unknown error code: 12" and describe(0xFF) returns "Unknown error
     * code: 255".
     */
    public static String describe(int error) {
        for (ErrorCode ec : VALUES) {
            if (UNKNOWN_ERROR.equals(ec)) {
                continue;
            }
            if (ec.matches(error)) {
                return ec.description;
            }
        }
        return UNKNOWN_ERROR.description + error;
    }

    /**
     * Returns one of the shared constants and never null; any unmatched code, 0xFF included,
     * yields UNKNOWN_ERROR.
     */
    public static ErrorCode fromCode(int error) {
        for (ErrorCode ec : VALUES) {
            if (UNKNOWN_ERROR.equals(ec)) {
                continue;
            }
            if (ec.matches(error)) {
                return ec;
            }
        }
        return UNKNOWN_ERROR;
    }

    /**
     * Declared after the constants so that static initialization finds them already built; placed
     * above them, the array would hold nulls.
     */
    private static final ErrorCode[] VALUES = new ErrorCode[]{
            SUCCESS,
            ANTENNA_PARAM_ERROR,
            SELECT_PARAM_ERROR,
            TID_READ_ERROR,
            USER_BANK_READ_ERROR,
            RESERVED_BANK_READ_ERROR,
            OTHER_ERROR,
            UNKNOWN_ERROR
    };
}
