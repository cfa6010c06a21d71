package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the Gen2 lock mask and action.
 */
public class i_2 extends o0 {
    byte[] mask;
    byte[] action;

    public i_2(byte[] mask, byte[] action) {
        this.mask = mask;
        this.action = action;
    }
}
