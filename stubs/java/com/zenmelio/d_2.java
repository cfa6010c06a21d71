package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the Gen2 divide ratio.
 */
public enum d_2 {
    DR8, DR64_3
}
