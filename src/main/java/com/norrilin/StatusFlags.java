/*
 * Packs eight public boolean flags into one int, with flagN setting bit N.
 */
package com.norrilin;

public class StatusFlags {
    public boolean flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag0;

    private int bits;

    public int toBitmask() {
        // Resetting first keeps earlier calls from leaking in; flag0 and flag3 set give 1 | 8 = 9,
        // and the result always lies in 0..255.
        bits = 0;
        if (flag0) {
            bits = 1;

        }
        if (flag1) {
            bits |= (2);

        }
        if (flag2) {
            bits |= (4);
        }
        if (flag3) {
            bits |= (8);
        }
        if (flag4) {
            bits |= (16);
        }
        if (flag5) {
            bits |= (32);
        }
        if (flag6) {
            bits |= (64);
        }
        if (flag7) {
            bits |= (128);
        }
        return bits;
    }
}
