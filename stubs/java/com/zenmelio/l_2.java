package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: read data.
 */
public class l_2 extends p0 {
    a_2 bank;
    int wordAddress;
    byte length;

    public l_2(a_2 bank, int wordAddress, byte length) {
        this.bank = bank;
        this.wordAddress = wordAddress;
        this.length = length;
    }
}
