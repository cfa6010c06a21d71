package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: kill.
 */
public class f_2 extends p0 {
    int killPassword;

    public f_2(int killPassword) {
        this.killPassword = killPassword;
    }
}
