package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: block permalock.
 */
public class b_2 extends p0 {
    a_2 bank;
    byte readLock;
    int blockPtr;
    byte blockRange;
    short[] mask;

    public b_2(a_2 bank, byte readLock, int blockPtr, byte blockRange, short[] mask) {
        this.bank = bank;
        this.readLock = readLock;
        this.blockPtr = blockPtr;
        this.blockRange = blockRange;
        this.mask = mask;
    }
}
