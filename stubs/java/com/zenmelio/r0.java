package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: one tag read: EPC, antenna, count, RSSI, channel, time and embedded data.
 */
public class r0 {
    p_2 tag;
    int antenna;
    int count;
    int rssi;
    int channel;
    long time;
    byte[] data;

    public p_2 g() {
        return tag;
    }

    public int b() {
        return antenna;
    }

    public int e() {
        return count;
    }

    public int f() {
        return rssi;
    }

    public int d() {
        return channel;
    }

    public long h() {
        return time;
    }

    public byte[] c() {
        return data;
    }
}
