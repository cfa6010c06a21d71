package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the write mode.
 */
public enum u_2 {
    WORD_ONLY, BLOCK_ONLY
}
