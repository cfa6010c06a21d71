package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the module answered with an error code.
 */
public class ReaderCodeException extends ReaderException {
    private final int code;

    public ReaderCodeException(int code) {
        super(String.format("Reader error 0x%x", code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
