package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: its base exception.
 */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
