/*
 * Lists tag-access status codes as ErrorCode constants, and describe turns a raw code into its
 * text by scanning VALUES in order and returning the first entry whose code matches.
 */
package com.honeywell.rfidservice.readers.E710;

/**
 * @see ReadErrorCodes , {@link ReaderErrorCodes}
 */
public class TagAccessErrorCodes {
    public static final ErrorCode SUCCESS = new ErrorCode(0x00, "Success");
    public static final ErrorCode TAG_NO_RESPONSE = new ErrorCode(0x01, "Tag no response");
    public static final ErrorCode CRC_ERROR = new ErrorCode(0x02, "CRC Error");
    public static final ErrorCode BANK_LOCKED = new ErrorCode(0x03, "Bank is locked");
    public static final ErrorCode BANK_OVERFLOW = new ErrorCode(0x04, "Bank overflow");
    public static final ErrorCode ACCESS_PASSWORD_ERROR = new ErrorCode(0x05, "Access password Error");
    public static final ErrorCode OTHER_ERROR = new ErrorCode(0x06, "Other Error");
    public static final ErrorCode OTHER_READER_ERROR = new ErrorCode(0x07, "Other Reader Error");
    public static final ErrorCode COMMAND_NOT_SUPPORTED = new ErrorCode(0x08, "Tag command not supported");
    public static final ErrorCode PERMISSION_DENIED = new ErrorCode(0x09, "Permission denied");

    /**
     * Shares code 0x09 with PERMISSION_DENIED, so ErrorCode.equals treats the two as equal.
     * Because PERMISSION_DENIED comes first in VALUES, describe(9) returns "Permission denied".
     */
    public static final ErrorCode DECRYPT_ERROR = new ErrorCode(0x09, "Decrypt Error");
    public static final ErrorCode UNKNOWN_ERROR = new ErrorCode(0xFF, "Unknown error code: ");


    /**
     * describe(0x03) returns "Bank is locked". A code with no entry, including 0xFF, gives
     * "Unknown error code: " followed by the decimal number, for example "Unknown error code: 16"
     * for 0x10.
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
     * Order matters for lookups because the first code match wins. The array also has to stay
     * below the constants so that they already exist when it is built.
     */
    private static final ErrorCode[] VALUES = new ErrorCode[]{
            SUCCESS,
            TAG_NO_RESPONSE,
            CRC_ERROR,
            BANK_LOCKED,
            BANK_OVERFLOW,
            ACCESS_PASSWORD_ERROR,
            OTHER_ERROR,
            OTHER_READER_ERROR,
            COMMAND_NOT_SUPPORTED,
            PERMISSION_DENIED,
            DECRYPT_ERROR,
            UNKNOWN_ERROR
    };
}
