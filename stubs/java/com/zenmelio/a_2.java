package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the Gen2 memory bank, in bank-number order.
 */
public enum a_2 {
    RESERVED, EPC, TID, USER
}
