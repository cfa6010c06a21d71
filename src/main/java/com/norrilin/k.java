package com.norrilin;

/**
 * Selects tags by their whole EPC; Gen2ReaderImpl matches this class by name.
 */
public class k implements ReadConfig {
    TagData epc;

    public k(TagData epc) {
        this.epc = epc;
    }
}
