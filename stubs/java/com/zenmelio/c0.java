package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the filter on a whole EPC.
 */
public class c0 extends n0 {
    com.norrilin.TagData epc;

    public c0(com.norrilin.TagData epc) {
        this.epc = epc;
    }
}
