package com.norrilin;

/**
 * The number of antennas a reader is created for: the ordinal plus one, so the order matters.
 */
public enum ReaderModuleType {
    ONE_ANT, TWO_ANTS, THREE_ANTS, FOUR_ANTS;

    /**
     * The constant for n antennas, 1 to 4.
     */
    public static ReaderModuleType valueOf(int n) {
        return values()[n - 1];
    }
}
