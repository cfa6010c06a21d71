package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the select filter on a bank.
 */
public class m_2 extends n0 {
    boolean invert;
    a_2 bank;
    int address;
    int bitLength;
    byte[] data;

    public m_2(boolean invert, a_2 bank, int address, int bitLength, byte[] data) {
        this.invert = invert;
        this.bank = bank;
        this.address = address;
        this.bitLength = bitLength;
        this.data = data;
    }
}
