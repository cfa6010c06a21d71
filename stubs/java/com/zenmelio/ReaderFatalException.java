package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the module asserted.
 */
public class ReaderFatalException extends ReaderException {
    public ReaderFatalException(String message) {
        super(message);
    }
}
