package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the air protocol.
 */
public enum q0 {
    GEN2, ISO180006B
}
