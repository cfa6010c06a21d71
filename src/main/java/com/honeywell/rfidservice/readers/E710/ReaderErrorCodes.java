/*
 * Lists the reader's command status codes as ErrorCode constants, and describe turns a raw code
 * into its text by scanning VALUES in order, stopping at the first code match.
 */
package com.honeywell.rfidservice.readers.E710;

public class ReaderErrorCodes {
    public static final ErrorCode SUCCESS = new ErrorCode(0x00, "Success");
    public static final ErrorCode ANTENNA_PARAM_ERROR = new ErrorCode(0x01, "Antenna parameters Error");
    public static final ErrorCode SELECT_PARAM_ERROR = new ErrorCode(0x02, "Select parameters Error");
    public static final ErrorCode PARAM_ERROR = new ErrorCode(0x03, "Parameters Error");
    public static final ErrorCode CRC_ERROR = new ErrorCode(0x04, "CRC Error");
    public static final ErrorCode INSUFFICIENT_POWER = new ErrorCode(0x05, "Insufficient power");
    public static final ErrorCode BANK_OVERFLOW = new ErrorCode(0x06, "Bank overflow");
    public static final ErrorCode BANK_LOCKED = new ErrorCode(0x07, "Bank is locked");
    public static final ErrorCode ACCESS_PASSWORD_ERROR = new ErrorCode(0x08, "Access password Error");
    public static final ErrorCode OTHER_ERROR = new ErrorCode(0x09, "Other Error");
    public static final ErrorCode TAG_LOST = new ErrorCode(0x0A, "Tag lost");
    public static final ErrorCode READER_COMMAND_ERROR = new ErrorCode(0x0B, "Reader command Error");
    /**
     * Never matched by describe, so its code only supplies the prefix text for codes outside the
     * table.
     */
    public static final ErrorCode UNKNOWN_ERROR = new ErrorCode(0xFF, "Unknown error code: ");

    /**
     * describe(0x0A) returns "Tag lost". An unmatched value is appended to the unknown text, so
     * 0x20 gives "Unknown error code: 32" and 0xFF gives "Unknown error code: 255".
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
     * Must follow the constants it lists: static fields initialize top to bottom, so an earlier
     * position would leave it holding nulls.
     */
    private static final ErrorCode[] VALUES = new ErrorCode[]{
            SUCCESS,
            ANTENNA_PARAM_ERROR,
            SELECT_PARAM_ERROR,
            PARAM_ERROR,
            CRC_ERROR,
            INSUFFICIENT_POWER,
            BANK_OVERFLOW,
            BANK_LOCKED,
            ACCESS_PASSWORD_ERROR,
            OTHER_ERROR,
            TAG_LOST,
            READER_COMMAND_ERROR,
            UNKNOWN_ERROR
    };
}
