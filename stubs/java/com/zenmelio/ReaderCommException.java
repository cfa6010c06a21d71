package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: no answer, or a garbled one, on the link.
 */
public class ReaderCommException extends ReaderException {
    public ReaderCommException(String message) {
        super(message);
    }
}
