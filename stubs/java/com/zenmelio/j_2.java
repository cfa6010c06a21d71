package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the Gen2 access or kill password.
 */
public class j_2 {
    public int a;

    public j_2(int a) {
        this.a = a;
    }
}
