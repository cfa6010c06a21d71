package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the Gen2 session.
 */
public enum n_2 {
    S0, S1, S2, S3
}
