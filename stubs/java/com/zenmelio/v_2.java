package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: write the EPC.
 */
public class v_2 extends p0 {
    p_2 epc;

    public v_2(p_2 epc) {
        this.epc = epc;
    }
}
