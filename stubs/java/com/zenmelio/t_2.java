package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: write data.
 */
public class t_2 extends p0 {
    a_2 bank;
    int wordAddress;
    short[] data;

    public t_2(a_2 bank, int wordAddress, short[] data) {
        this.bank = bank;
        this.wordAddress = wordAddress;
        this.data = data;
    }
}
