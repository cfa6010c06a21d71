package com.zenmelio;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: a read plan: antennas, protocol, filter, tag operation and weight.
 */
public class k0 {
    int[] antennas;
    q0 protocol;
    n0 filter;
    p0 operation;
    int weight;

    public k0(int[] antennas, q0 protocol) {
        this(antennas, protocol, null, null, 1000);
    }

    public k0(int[] antennas, q0 protocol, n0 filter, int weight) {
        this(antennas, protocol, filter, null, weight);
    }

    public k0(int[] antennas, q0 protocol, n0 filter, p0 operation, int weight) {
        this.antennas = antennas;
        this.protocol = protocol;
        this.filter = filter;
        this.operation = operation;
        this.weight = weight;
    }
}
