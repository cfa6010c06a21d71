package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the Gen2 tag encoding.
 */
public enum q_2 {
    FM0, M2, M4, M8
}
