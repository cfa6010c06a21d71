package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: a lock action given as one value.
 */
public class z extends o0 {
    int value;

    public z(int value) {
        this.value = value;
    }
}
