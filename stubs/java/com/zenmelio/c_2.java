package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: block write.
 */
public class c_2 extends p0 {
    a_2 bank;
    int wordPtr;
    byte wordCount;
    short[] data;

    public c_2(a_2 bank, int wordPtr, byte wordCount, short[] data) {
        this.bank = bank;
        this.wordPtr = wordPtr;
        this.wordCount = wordCount;
        this.data = data;
    }
}
