package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: read plans taken in turn.
 */
public class e0 {
    k0[] plans;

    public e0(k0[] plans) {
        this.plans = plans;
    }
}
