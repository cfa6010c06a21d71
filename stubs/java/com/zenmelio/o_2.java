package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: static Q.
 */
public class o_2 extends k_2 {
    public int a;

    public o_2(int a) {
        this.a = a;
    }
}
