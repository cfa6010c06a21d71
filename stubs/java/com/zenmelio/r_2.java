package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the Gen2 target.
 */
public enum r_2 {
    A, B, AB, BA
}
