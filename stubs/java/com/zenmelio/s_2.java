package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the Gen2 Tari.
 */
public enum s_2 {
    TARI_25US, TARI_12_5US, TARI_6_25US
}
