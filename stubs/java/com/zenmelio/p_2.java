package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: a tag's EPC.
 */
public class p_2 {
    byte[] epc;

    public p_2(byte[] epc) {
        this.epc = epc;
    }

    public byte[] a() {
        return epc;
    }
}
