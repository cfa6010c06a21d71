package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: lock.
 */
public class h_2 extends p0 {
    int accessPassword;
    i_2 action;

    public h_2(int accessPassword, i_2 action) {
        this.accessPassword = accessPassword;
        this.action = action;
    }
}
